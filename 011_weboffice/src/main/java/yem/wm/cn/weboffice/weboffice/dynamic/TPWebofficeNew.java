/*
 * Drives a form that opens a WebOffice template document, maps its bookmarks to fields of a
 * business bill or to columns of configured SQL queries, and fills the document from that bill.
 * The bookmark-to-source mapping lives in the yem_entryentity grid. A row is edited through the
 * suffix-2 editor fields: a row click copies the row in, and yem_buttonap3 copies it back. The
 * grid is persisted as a yem_bookmarkrelation record. Filling runs through setBookmarkData, which
 * builds single marks, one-level and two-level entry tables and QR images, then hands them to
 * setData. The custom params of the form show parameter are the shared input for every step.
 */
package yem.wm.cn.weboffice.weboffice.dynamic;

import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryEntityDto;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.WebOffice;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.bos.form.control.model.WebOfficeImage;
import kd.bos.form.control.model.WebOfficeImageStyle;
import kd.bos.form.control.model.WebOfficeMark;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

import yem.base.common.utils.BigDecimalUtils;
import yem.wm.cn.weboffice.weboffice.WebOfficeComUtils;

/**
 * webOffice前台插件
 */
public class TPWebofficeNew extends AbstractFormPlugin implements ItemClickListener, WebOfficeDataListener, BeforeF7SelectListener, RowClickEventListener, UploadListener {

    /**
     * Keys of the three toolbar buttons handled in click. yem_buttonap reads all bookmarks from
     * the document, yem_buttonap1 fills the document from the bill, and yem_buttonap2 saves the
     * grid as the bookmark relation. All three are hidden when the form is opened without isEdit.
     */
    private final String yem_buttonap = "yem_buttonap";
    private final String yem_buttonap1 = "yem_buttonap1";
    private final String yem_buttonap2 = "yem_buttonap2";
    /**
     * Key of the configuration grid; each row binds one document bookmark to a source. The same
     * key also names the entry collection of yem_bookmarkrelation and of yem_dyquerydatasou
     * records, so those entries are read with it too.
     */
    private final String yem_entryentity = "yem_entryentity";//分录
    private final String yem_bookmark = "yem_bookmark";//书签
    /**
     * Source type code. "A" reads a bill or entry field named in yem_field, and "B" reads a column
     * (yem_dyqueryfield) of the SQL query chosen in yem_dyquery. Empty means not configured and
     * fails verification.
     */
    private final String yem_fieldtype = "yem_fieldtype";//数据源类型
    private final String yem_dyquery = "yem_dyquery";//动态查询列表
    private final String yem_dyqueryfieldcn = "yem_dyqueryfieldcn";//动态查询项
    private final String yem_dyqueryfield = "yem_dyqueryfield";//动态查询字段
    private final String yem_fieldchoice = "yem_fieldchoice";//字段
    private final String yem_field = "yem_field";//字段
    private final String yem_fieldname = "yem_fieldname";//字段名称
    private final String yem_entity = "yem_entity";//实体
    private final String yem_entityname = "yem_entityname";//实体名称
    private final String yem_bill = "yem_bill";//单据
    private final String yem_billname = "yem_billname";//单据名称
    /**
     * True for a row that names an entry (yem_entity) instead of a field. Its bookmark becomes the
     * table anchor that field rows point to through yem_parententry.
     */
    private final String yem_isentity = "yem_isentity";//是否实体
    private final String yem_parententry = "yem_parententry";//所属分录
    /**
     * One-based column position of a field inside its parent table bookmark.
     * getEntityFieldBookMarkSortMap subtracts one to get the array column, so positions under one
     * parent should run from 1 up to the number of field rows under it.
     */
    private final String yem_colindex = "yem_colindex";//分录顺序
    /**
     * Data type code passed to WebOfficeComUtils.objecttransformation. "G" makes the readers use
     * the <field>_tag property, and "K" turns the value into a QR image instead of text.
     */
    private final String yem_datatype = "yem_datatype";//字段数据类型
    private final String yem_precision = "yem_precision";//精度
    private final String yem_invoiceseq = "yem_invoiceseq";//取第几张票据数据
    /**
     * Suffix-2 keys are single-value editor fields mirroring the grid columns above. entryRowClick
     * loads them from the clicked row, and yem_buttonap3 writes them back into the current row.
     */
    private final String yem_fieldtype2 = "yem_fieldtype2";//数据源类型
    private final String yem_dyquery2 = "yem_dyquery2";//动态查询列表
    private final String yem_dyqueryfieldcn2 = "yem_dyqueryfieldcn2";//动态查询项
    private final String yem_dyqueryfield2 = "yem_dyqueryfield2";//动态查询字段
    private final String yem_fieldchoice2 = "yem_fieldchoice2";//字段
    private final String yem_field2 = "yem_field2";//字段
    private final String yem_fieldname2 = "yem_fieldname2";//字段名称
    private final String yem_entity2 = "yem_entity2";//实体
    private final String yem_entityname2 = "yem_entityname2";//实体名称
    private final String yem_bill2 = "yem_bill2";//单据
    private final String yem_billname2 = "yem_billname2";//单据名称
    private final String yem_isentity2 = "yem_isentity2";//是否实体
    private final String yem_parententry2 = "yem_parententry2";//所属分录
    private final String yem_colindex2 = "yem_colindex2";//分录顺序
    private final String yem_datatype2 = "yem_datatype2";//字段数据类型
    private final String yem_precision2 = "yem_precision2";//精度
    private final String yem_invoiceseq2 = "yem_invoiceseq2";//取第几张票据数据
    private final String yem_buttonap3 = "yem_buttonap3";//确定
    private final String yem_buttonap4 = "yem_buttonap4";//另存为
    /**
     * Key of the WebOffice control. registerListener attaches this plugin as its data and upload
     * listener, so bookmark lists come back through onGetAllBookmarks and uploads through
     * afterUpload.
     */
    private final String yem_webofficeap = "yem_webofficeap";//webOffice


    /**
     * Wires every control this plugin reacts to. Buttons are optional: each is registered only
     * when the layout contains it, so a layout missing one of them still opens.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        Button yem_buttonap = this.getView().getControl(this.yem_buttonap);
        if (null != yem_buttonap) {
            this.addClickListeners(new String[]{this.yem_buttonap});
        }
        Button yem_buttonap1 = this.getView().getControl(this.yem_buttonap1);
        if (null != yem_buttonap1) {
            this.addClickListeners(new String[]{this.yem_buttonap1});
        }
        Button yem_buttonap2 = this.getView().getControl(this.yem_buttonap2);
        if (null != yem_buttonap2) {
            this.addClickListeners(new String[]{this.yem_buttonap2});
        }

        // The WebOffice control, the yem_dyqueryfieldcn2 text field and the entry grid are fetched
        // without a null check, so the form layout must contain all three.
        WebOffice webOffice = this.getControl(yem_webofficeap);
        webOffice.addDataListener(this);
        webOffice.addUploadListener(this);

        // A click listener on a text field makes a click on yem_dyqueryfieldcn2 reach click() with
        // that key, where it opens the query-column picker.
        TextEdit yem_dyqueryfieldcn = this.getView().getControl(this.yem_dyqueryfieldcn2);
        yem_dyqueryfieldcn.addClickListener(this);

        Button yem_buttonap3 = this.getView().getControl(this.yem_buttonap3);
        if (null != yem_buttonap3) {
            this.addClickListeners(new String[]{this.yem_buttonap3});
        }

        Button yem_buttonap4 = this.getView().getControl(this.yem_buttonap4);
        if (null != yem_buttonap4) {
            this.addClickListeners(new String[]{this.yem_buttonap4});
        }

        //分录注册行单击事件
        EntryGrid yem_entryentity = this.getView().getControl("yem_entryentity");
        // Row clicks load the clicked row into the suffix-2 editor fields through entryRowClick.
        yem_entryentity.addRowClickListener(this);
    }

    /**
     * Dispatches on the key of the control that raised the event. The four custom params default
     * to empty strings when absent, so the button branches see "" rather than null for a missing
     * bill key, bill id, template id or file name.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IDataModel model = this.getModel();
        //获取页面传入参数
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> cusMap = showParameter.getCustomParams();

        String yem_bill = cusMap.containsKey("yem_bill") ? cusMap.get("yem_bill").toString() : ""; //单据
        String yem_billId = cusMap.containsKey("yem_billId") ? cusMap.get("yem_billId").toString() : "";//单据id
        String yem_modelid = cusMap.containsKey("yem_modelid") ? cusMap.get("yem_modelid").toString() : "";//模板id
        String fileName = cusMap.containsKey("fileName") ? cusMap.get("fileName").toString() : "";//原文件名

        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (this.yem_buttonap.equals(key)) {
            // 获取书签
            WebOffice webOffice = this.getControl(yem_webofficeap);
            // The call only asks the control for its bookmarks. The list arrives later through
            // onGetAllBookmarks, which rebuilds the grid from it.
            webOffice.getAllBookmarks();
        } else if (this.yem_buttonap1.equals(key)) {
            // 关联明细
            boolean isSuccess = this.verification(model);
            if (isSuccess) {
                this.setBookmarkData(model, yem_billId, yem_bill);
            }
        } else if (this.yem_buttonap2.equals(key)) {
            // 保存关联
            boolean isSuccess = this.verification(model);
            if (isSuccess) {
                this.saveBookmarkRelation(model, yem_modelid);
            }
        } else if (this.yem_dyqueryfieldcn2.equals(key)) {
            // 动态数据源
            // 数据源类型为【动态数据】
            String yem_fieldtype = model.getValue(this.yem_fieldtype2) == null ? "" : model.getValue(this.yem_fieldtype2).toString();
            if (yem_fieldtype != null && !"".equals(yem_fieldtype)) {
                if ("B".equals(yem_fieldtype)) {
                    DynamicObject yem_dyquery = (DynamicObject) model.getValue(this.yem_dyquery2);
                    if (yem_dyquery != null) {
                        FormShowParameter dyShowParameter = new FormShowParameter();
                        dyShowParameter.setFormId("yem_dyquerydatasouchoice");
                        dyShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                        Map<String, Object> mapParam = new HashMap<>();
                        mapParam.put("dyqueryId", yem_dyquery.getPkValue());
                        dyShowParameter.setCustomParams(mapParam);
                        CloseCallBack closeCallBack = new CloseCallBack(this, "dyquerydatasouchoice");
                        dyShowParameter.setCloseCallBack(closeCallBack);
                        this.getView().showForm(dyShowParameter);
                    } else {
                        this.getView().showErrorNotification(ResManager.loadKDString("请先选择动态数据源！", "TPWebofficeNew_2", "yem-base"));
                    }
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("数据源类型不是动态数据源，无法选择字段！", "TPWebofficeNew_1", "yem-base"));
                }
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择数据源类型！", "TPWebofficeNew_0", "yem-base"));
            }
        } else if (this.yem_buttonap3.equals(key)) {
            /** 确定 **/
            IDataModel model1 = this.getModel();
            // Copies every editor field into the grid row that is current at the moment of the
            // click, so the row selected last is the one overwritten. yem_datatype2 is copied as
            // well, although the type change handling never clears it.
            int rowIndex = model1.getEntryCurrentRowIndex("yem_entryentity");

            this.getModel().setValue(this.yem_fieldtype, this.getModel().getValue(this.yem_fieldtype2), rowIndex);
            this.getModel().setValue(this.yem_dyquery, this.getModel().getValue(this.yem_dyquery2), rowIndex);
            this.getModel().setValue(this.yem_dyqueryfieldcn, this.getModel().getValue(this.yem_dyqueryfieldcn2), rowIndex);
            this.getModel().setValue(this.yem_dyqueryfield, this.getModel().getValue(this.yem_dyqueryfield2), rowIndex);
            this.getModel().setValue(this.yem_fieldchoice, this.getModel().getValue(this.yem_fieldchoice2), rowIndex);
            this.getModel().setValue(this.yem_field, this.getModel().getValue(this.yem_field2), rowIndex);
            this.getModel().setValue(this.yem_fieldname, this.getModel().getValue(this.yem_fieldname2), rowIndex);
            this.getModel().setValue(this.yem_entity, this.getModel().getValue(this.yem_entity2), rowIndex);
            this.getModel().setValue(this.yem_entityname, this.getModel().getValue(this.yem_entityname2), rowIndex);
            this.getModel().setValue(this.yem_bill, this.getModel().getValue(this.yem_bill2), rowIndex);
            this.getModel().setValue(this.yem_billname, this.getModel().getValue(this.yem_billname2), rowIndex);
            this.getModel().setValue(this.yem_isentity, this.getModel().getValue(this.yem_isentity2), rowIndex);
            this.getModel().setValue(this.yem_parententry, this.getModel().getValue(this.yem_parententry2), rowIndex);
            this.getModel().setValue(this.yem_colindex, this.getModel().getValue(this.yem_colindex2), rowIndex);
            this.getModel().setValue(this.yem_datatype, this.getModel().getValue(this.yem_datatype2), rowIndex);
            this.getModel().setValue(this.yem_precision, this.getModel().getValue(this.yem_precision2), rowIndex);
            this.getModel().setValue(this.yem_invoiceseq, this.getModel().getValue(this.yem_invoiceseq2), rowIndex);
        } else if (this.yem_buttonap4.equals(key)) {
            /** 另存为 **/
            //文档
            WebOffice webOffice = this.getControl("yem_webofficeap");
            // The original file name must contain a dot, because lastIndexOf returns -1 otherwise
            // and substring(0, -1) throws. For fileName "contract.docx" and invoiceNo "A/12", the
            // document is saved as "A-12_contract.docx"; slashes become dashes so the number adds
            // no path separator. Without invoiceNo the name is "contract_<current millis>.docx".
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
            if (cusMap.containsKey("invoiceNo")) {// 有票号情况
                String invoiceNo = cusMap.get("invoiceNo").toString();
                String fileNamePrefix = invoiceNo.replaceAll("/", "-");
                webOffice.save(fileNamePrefix + "_" + fileName + ".docx");
            } else {
                webOffice.save(fileName + "_" + new Date().getTime() + ".docx");
            }
        }
    }

    /**
     * Stores an uploaded document as a bos_attachment of the bill named by the yem_bill and
     * yem_billId params. The params yem_bill, yem_billId, attachmentpanel, fileName and
     * yem_modelid are read without defaults. A missing one throws inside the try and ends in the
     * failure notification with the exception message.
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        Object[] urls = evt.getUrls();
        // An event without URLs only shows a prompt to upload a document, and nothing is stored.
        if (null == urls || urls.length == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("请上传文档", "TPWebofficeNew_3", "yem-base"));
            return;
        }
        try {
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Map<String, Object> cusMap = showParameter.getCustomParams();
            String yem_bill = cusMap.get("yem_bill").toString();
            String yem_billId = cusMap.get("yem_billId").toString();
            String attachmentpanel = cusMap.get("attachmentpanel").toString();
            String yem_fileName = cusMap.get("fileName").toString();
            long yem_modelid = BigDecimalUtils.toBigDecimal(cusMap.get("yem_modelid").toString()).longValue();
            // Drops the extension of the template file name, so "contract.docx" becomes
            // "contract". A name without a dot throws and reaches the catch.
            yem_fileName = yem_fileName.substring(0, yem_fileName.lastIndexOf("."));

            // Only the first uploaded URL is handled. The event may carry a plain string path or a
            // map with a "url" entry, and each form builds the target name differently.
            Object urlData = urls[0];
            String filePath = "";
            String fileName = "";
            String url = "";

            StringBuffer msg = new StringBuffer();

            if (urlData instanceof String) {
                filePath = urlData.toString();
                // The name keeps the text from the last slash onward, slash included, and is then
                // split on dots. Exactly two parts keep base and extension: "/report.docx" gives
                // base "/report" and extension "docx". Any other count, such as "a.b.docx", gives
                // a random UUID base and the extension "docx". The base is then URL-encoded in
                // UTF-8.
                fileName = filePath.substring(filePath.lastIndexOf("/"));
                msg.append("name1：" + fileName).append("\n");
                String[] files = fileName.split("\\.");
                String tFileName = files.length == 2 ? files[0] : UUID.randomUUID().toString();
                tFileName = URLEncoder.encode(tFileName, "utf-8");
                String tExtend = files.length == 2 ? files[1] : "docx";
                fileName = tFileName + "." + tExtend;
                url = filePath;
            } else if (urlData instanceof Map) {
                // The host part of the map URL is rewritten by a fixed string replacement before
                // it is used.
                filePath = ((Map) urlData).get("url").toString();
                filePath = filePath.replaceAll("vpn.customer.example/ierp", "erp.customer.example");
                // With an invoiceNo param the name is <invoice number with slashes as
                // dashes>_<template base>, so "A/12" and "contract" give "A-12_contract". Without
                // one it is <template base>_<current millis>. This is the same name click() gives
                // the yem_buttonap4 save, minus the extension.
                if (cusMap.containsKey("invoiceNo")) {  // 有票号
                    String invoiceNo = cusMap.get("invoiceNo").toString();
                    if (invoiceNo.contains("/")) {
                        String invoiceNoSafe = invoiceNo.replaceAll("/", "-");
                        fileName = invoiceNoSafe + "_" + yem_fileName;
                    } else {
                        fileName = invoiceNo + "_" + yem_fileName;
                    }
                } else {
                    fileName = yem_fileName + "_" + new Date().getTime();
                }
                msg.append("name2：" + fileName).append("\n");
                url = filePath;
            }
            //只保存tempfile类型的文件
            if (url.contains("tempfile")) {
                TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
                //得到上传文档的流
                InputStream in = cache.getInputStream(url);
                // available() gives the number of bytes readable without blocking, and that number
                // is what gets recorded as FATTACHMENTSIZE.
                int size = in.available();
                FileService service = FileServiceFactory.getAttachmentFileService();
                //保存在附件中
                String suffix = ".docx";
                // The storage path uses the plain name, while the FileItem name is the URL-encoded
                // one; both get ".docx" appended. For example, base "A-12_contract" gives path
                // "/A-12_contract.docx". The string upload returns is stored below as FFileId.
                String path = "/" + fileName + suffix;
                fileName = URLEncoder.encode(fileName, "utf-8");
                msg.append("name3：" + fileName).append("\n");
                fileName = fileName + suffix;
                FileItem fileItem = new FileItem(fileName, path, in);//流
                fileItem.setCreateNewFileWhenExists(true);
                String turl = service.upload(fileItem);

                // The attachment row is created directly through ORM with a freshly generated
                // bos_attachment id, and FNUMBER is made distinct by the current millis. FBillType
                // and FInterID link the row to the bill, and fattachmentpanel places it in the
                // panel named by the attachmentpanel param.
                ORM orm = ORM.create();
                Long attId = orm.genLongId("bos_attachment");
                //附件对象
                DynamicObject dynamicObject = orm.newDynamicObject("bos_attachment");
                dynamicObject.set("id", attId);
                dynamicObject.set("FNUMBER", "rc-upload-" + new Date().getTime());
                dynamicObject.set("FBillType", yem_bill);//单据标识
                dynamicObject.set("FInterID", yem_billId);//单据主表id
                Date today = new Date();
                dynamicObject.set("FModifyTime", today);//修改时间
                dynamicObject.set("fcreatetime", today);//创建日期
                // The encoded name is decoded back, so the alias and attachment names show the
                // readable text, such as "A-12_contract.docx".
                fileName = URLDecoder.decode(fileName, "utf-8");
                msg.append("name4：" + fileName).append("\n");

                dynamicObject.set("FaliasFileName", fileName);//文件名称
                dynamicObject.set("FAttachmentName", fileName);//附件名称
                dynamicObject.set("FExtName", "docx");//附件的扩展名
                dynamicObject.set("FATTACHMENTSIZE", size);//附件文件大小
                dynamicObject.set("FCREATEMEN", RequestContext.get().getUserId());//上传人
                dynamicObject.set("fattachmentpanel", attachmentpanel);//上传位置
                dynamicObject.set("fdescription", "");//描述
                dynamicObject.set("FFileId", turl);//文件ID
                SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                // 重新保存单据
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(yem_billId, yem_bill);
                SaveServiceHelper.save(new DynamicObject[]{bill});
                this.getView().showMessage(ResManager.loadKDString("保存成功！", "TPWebofficeNew_4", "yem-base"));
            }

        } catch (Exception e) {
            // Any failure is reported with its message and printed, including a missing param, an
            // unreadable temp file or a save error. Nothing is rethrown, so the form stays open.
            this.getView().showErrorNotification(ResManager.loadKDString("保存失败：", "TPWebofficeNew_5", "yem-base") + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Runs the whole fill: it loads the bill, builds every value structure from the grid rows and
     * hands them to setData. The order is fixed. Dynamic query levels and values come before the
     * steps that read them. The plain one-level and two-level maps must exist before the dynamic
     * steps add query columns into them. An empty grid does nothing, and a failed re-check of the
     * rows stops before any data is read.
     */
    public void setBookmarkData(IDataModel model, String yem_billId, String yem_bill) {
        // 分录
        DynamicObjectCollection entryentitys = model.getEntryEntity(this.yem_entryentity);
        if (entryentitys != null && entryentitys.size() > 0) {
            boolean isSuccess = this.verification(this.getModel());
            if (!isSuccess) return;
            int size = entryentitys.size();
            // Loaded once and shared by every reader below, so all bookmarks take their values
            // from the same loaded copy of the bill.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(yem_billId, yem_bill);
            // 获取单据明细关系Map
            Map entityKeyMap = this.getEntityKeyMap(yem_bill);
            // 获取单据明细实体与书签关系Map
            Map entityBookMarkMap = this.getEntityBookMarkMap(size, entryentitys);
            // 获取分录内字段书签顺序
            Map entityFieldBookMarkSortMap = this.getEntityFieldBookMarkSortMap(size, entryentitys);
            // 获取动态查询ID集合
            List dyqueryIdsList = this.getDyqueryIdsList(size, entryentitys);
            // 获取动态查询分录层级Map
            Map dyLevelMap = this.getDyLevleMap(dyqueryIdsList, yem_billId);
            // 获取动态查询取值Map
            Map dyValsMap = this.getDyValsMap(dyqueryIdsList, yem_billId);
            // 获取单据内部字段书签集合
            List billMarks = this.getBillMarks(yem_bill, dynamicObject, size, entryentitys);
            //获取二维码书签集合
            List qrImageMarks = this.getQRImageMarks(yem_bill, dynamicObject, size, entryentitys);
            // 获取第一层级单据明细值Map
            Map oneLeveLEntityValMap = this.getOneLeveLEntityValMap(entityKeyMap, entityBookMarkMap, size, entryentitys, dynamicObject);
            // 获取第二层级单据明细值Map
            Map twoLeveLEntityValMap = this.getTwoLeveLEntityValMap(entityKeyMap, entityBookMarkMap, size, entryentitys, dynamicObject);
            // 获取动态查询单据值集合
            List dyBillMarks = this.getDyBillMarks(dyLevelMap, dyValsMap, size, entryentitys);
            // 获取动态查询的第一层级单据明细值Map
            oneLeveLEntityValMap = this.getDyOneLeveLEntityValMap(entityBookMarkMap, size, entryentitys, dyLevelMap, dyValsMap, oneLeveLEntityValMap);
            // 获取动态查询的第二层级单据明细值Map
            twoLeveLEntityValMap = this.getDyTwoLeveLEntityValMap(entityBookMarkMap, size, entryentitys, dyLevelMap, dyValsMap, twoLeveLEntityValMap);

            // setData receives the one-level map already pruned of rows that got no value, and the
            // two-level map with the query detail rows merged in.
            this.setData(billMarks, dyBillMarks, oneLeveLEntityValMap, twoLeveLEntityValMap, entityBookMarkMap, entityFieldBookMarkSortMap, qrImageMarks);
        }
    }

    /**
     * Maps each entry key of the bill's entity type to its parent key. Bill "b" with entry "e1"
     * under "b" and sub-entry "e2" under "e1" gives {e1: b, e2: e1}. Entries with a blank parent
     * key are left out. Callers treat a key whose parent equals the bill key as a first-level
     * entry, and one whose grandparent equals it as second-level.
     */
    private Map getEntityKeyMap(String yem_bill) {
        Map entityKeyMap = new HashMap();

        // 获取主实体类型
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(yem_bill);
        // 获取所有分录实体
        EntityTypeUtil helper = new EntityTypeUtil();
        List entityCols = helper.getEntryEntities(entityType);
        Iterator entityModel = entityCols.iterator();

        while (entityModel.hasNext()) {
            EntryEntityDto indexs = (EntryEntityDto) entityModel.next();

            String key = indexs.getKey();// 明细实体Key
            String fieldName = indexs.getName().toString();// 字段名称
            String parentKey = indexs.getParentKey();// 父Key

            if (parentKey != null && !parentKey.trim().equals("")) {
                entityKeyMap.put(key, parentKey);
            }
        }
        return entityKeyMap;
    }

    /**
     * Collects entity rows as table bookmark → entry key. A bookmark listed twice keeps the entry
     * of the later row. Field rows are skipped here and are grouped instead by
     * getEntityFieldBookMarkSortMap.
     */
    private Map getEntityBookMarkMap(int size, DynamicObjectCollection entryentitys) {
        Map entityBookMarkMap = new HashMap();

        for (int i = 0; i < size; i++) {
            DynamicObject entryentity = entryentitys.get(i);
            boolean entry_yem_isentity = entryentity.getBoolean(this.yem_isentity);
            String entry_yem_entity = entryentity.getString(this.yem_entity);
            String entry_yem_bookmark = entryentity.getString(this.yem_bookmark);

            if (entry_yem_isentity) {
                entityBookMarkMap.put(entry_yem_bookmark, entry_yem_entity);
            }
        }

        return entityBookMarkMap;
    }

    /**
     * Groups field rows by the table bookmark in their yem_parententry and gives each a zero-based
     * column. Rows "name" (col 1) and "qty" (col 2) under "tbl" give {tbl: {name: 0, qty: 1}}.
     * Rows without a parent are single bookmarks and are left out. A column of 0, or one above the
     * number of fields under that parent, gives an index outside the table array built in setData,
     * which then throws.
     */
    private Map getEntityFieldBookMarkSortMap(int size, DynamicObjectCollection entryentitys) {
        Map entityFieldBookMarkSortMap = new HashMap();

        for (int i = 0; i < size; i++) {
            DynamicObject entryentity = entryentitys.get(i);
            boolean entry_yem_isentity = entryentity.getBoolean(this.yem_isentity);
            String entry_yem_bookmark = entryentity.getString(this.yem_bookmark);

            if (!entry_yem_isentity) {
                String entry_yem_parententry = entryentity.getString(this.yem_parententry);
                if (entry_yem_parententry != null && !"".equals(entry_yem_parententry.trim())) {
                    int yem_colindex = entryentity.getInt(this.yem_colindex);
                    if (entityFieldBookMarkSortMap.containsKey(entry_yem_parententry)) {
                        Map sortMap = (Map) entityFieldBookMarkSortMap.get(entry_yem_parententry);
                        sortMap.put(entry_yem_bookmark, yem_colindex - 1);
                        entityFieldBookMarkSortMap.put(entry_yem_parententry, sortMap);
                    } else {
                        Map sortMap = new HashMap();
                        sortMap.put(entry_yem_bookmark, yem_colindex - 1);
                        entityFieldBookMarkSortMap.put(entry_yem_parententry, sortMap);
                    }
                }
            }
        }

        return entityFieldBookMarkSortMap;
    }

    private List getDyqueryIdsList(int size, DynamicObjectCollection entryentitys) {
        Map dyqueryIdsMap = new HashMap();
        List dyqueryIdsList = new ArrayList();

        for (int i = 0; i < size; i++) {
            DynamicObject entryentity = entryentitys.get(i);
            boolean entry_yem_isentity = entryentity.getBoolean(this.yem_isentity);
            if (!entry_yem_isentity) {
                String entry_yem_fieldtype = entryentity.getString(this.yem_fieldtype);
                if ("B".equals(entry_yem_fieldtype)) {
                    DynamicObject entry_yem_dyquery = entryentity.getDynamicObject(this.yem_dyquery);
                    // Rows of type "B" must have a query selected, since its id is read here
                    // without a null check. Ids are kept once each, in first-seen order; the map
                    // only records which ids have been seen.
                    long dyqueryId = entry_yem_dyquery.getLong("id");
                    if (!dyqueryIdsMap.containsKey(dyqueryId)) {
                        dyqueryIdsList.add(dyqueryId);
                        dyqueryIdsMap.put(dyqueryId, dyqueryId);
                    }
                }
            }
        }
        return dyqueryIdsList;
    }

    /**
     * Builds text marks for header-level field rows. A row qualifies when it is not an entity row,
     * not type "K", has no parent table, and its yem_field starts with the bill key. Rows naming
     * an entry field, such as "e1.qty", are skipped here because their first segment is the entry
     * key.
     */
    private List getBillMarks(String yem_bill, DynamicObject dynamicObject, int size, DynamicObjectCollection entryentitys) {
        List billMarks = new ArrayList();
        for (int i = 0; i < size; i++) {
            DynamicObject entryentity = entryentitys.get(i);
            boolean entry_yem_isentity = entryentity.getBoolean(this.yem_isentity);
            String entry_yem_field = entryentity.getString(this.yem_field);
            String entry_yem_bookmark = entryentity.getString(this.yem_bookmark);
            String entry_yem_parententry = entryentity.getString(this.yem_parententry);
            String yem_datatype = entryentity.getString(this.yem_datatype);
            int yem_precision = entryentity.getInt(this.yem_precision);
            if (!entry_yem_isentity && !"K".equals(yem_datatype)) {
                String value = "";
                // yem_field is a dotted path starting at the bill key. With two segments, such as
                // "b.amount", the property is read from the bill itself. With more, such as
                // "b.customer.name", the middle segments are followed as nested objects and the
                // last one is read. A null along the path leaves the value "".
                String[] field = entry_yem_field.split("\\.");
                if (yem_bill.equals(field[0]) && StringUtils.isEmpty(entry_yem_parententry)) {
                    if (field.length == 2) {
                        //判断是否为基础资料，如果是基础资料，后面需要取name字段
                        boolean isBasedata = false;
                        // Type "G" reads <last segment>_tag instead of the property itself, for
                        // example "customer_tag" for "b.customer".
                        if ("G".equals(yem_datatype)) isBasedata = true;
                        value = isBasedata ? WebOfficeComUtils.objecttransformation(dynamicObject.get(field[field.length - 1] + "_tag"), yem_datatype, yem_precision) : WebOfficeComUtils.objecttransformation(dynamicObject.get(field[field.length - 1]), yem_datatype, yem_precision);
                    } else {
                        DynamicObject valueObj = dynamicObject;
                        for (int j = 1; j < field.length - 1; j++) {
                            if (valueObj != null)
                                valueObj = valueObj.getDynamicObject(field[j]);
                        }
                        if (valueObj != null) {
                            //判断是否为基础资料，如果是基础资料，后面需要取name字段
                            boolean isBasedata = false;
                            if ("G".equals(yem_datatype)) isBasedata = true;
                            value = isBasedata ? WebOfficeComUtils.objecttransformation(valueObj.get(field[field.length - 1] + "_tag"), yem_datatype, yem_precision) : WebOfficeComUtils.objecttransformation(valueObj.get(field[field.length - 1]), yem_datatype, yem_precision);
                        }
                    }
                    // A mark is added even when the value stays "", so the bookmark is overwritten
                    // with empty text rather than left as the template had it.
                    billMarks.add(new WebOfficeMark(entry_yem_bookmark, value));
                }
            }

        }
        return billMarks;
    }

    /**
     * Uses the same row selection and path walk as getBillMarks, but only for type "K" rows and
     * without the _tag variant. The resolved value is treated as an attachment path and turned
     * into an image placed at the bookmark.
     */
    private List getQRImageMarks(String yem_bill, DynamicObject dynamicObject, int size, DynamicObjectCollection entryentitys) {
        List qrImageMarks = new ArrayList();
        for (int i = 0; i < size; i++) {
            DynamicObject entryentity = entryentitys.get(i);
            boolean entry_yem_isentity = entryentity.getBoolean(this.yem_isentity);
            String entry_yem_field = entryentity.getString(this.yem_field);
            String entry_yem_bookmark = entryentity.getString(this.yem_bookmark);
            String entry_yem_parententry = entryentity.getString(this.yem_parententry);
            String yem_datatype = entryentity.getString(this.yem_datatype);
            int yem_precision = entryentity.getInt(this.yem_precision);
            if (!entry_yem_isentity && "K".equals(yem_datatype)) {
                String value = "";
                String[] field = entry_yem_field.split("\\.");
                if (yem_bill.equals(field[0]) && StringUtils.isEmpty(entry_yem_parententry)) {
                    if (field.length == 2) {
                        value = WebOfficeComUtils.objecttransformation(dynamicObject.get(field[field.length - 1]), yem_datatype, yem_precision);
                    } else {
                        DynamicObject valueObj = dynamicObject;
                        for (int j = 1; j < field.length - 1; j++) {
                            if (valueObj != null) valueObj = valueObj.getDynamicObject(field[j]);
                        }
                        if (valueObj != null) {
                            value = WebOfficeComUtils.objecttransformation(valueObj.get(field[field.length - 1]), yem_datatype, yem_precision);
                        }
                    }

                    // The value is expanded to a full attachment URL and cut before its last dot,
                    // so a URL ending in "code.png" ends in "code". The result then goes through
                    // session encryption before it is set as the image URL. A URL without a dot
                    // makes substring throw.
                    String url = UrlService.getAttachmentFullUrl(value);
                    url = url.substring(0, url.lastIndexOf("."));
                    url = EncreptSessionUtils.encryptSession(url);

                    WebOfficeImage wi = new WebOfficeImage();
                    wi.setImageUrl(url);
                    WebOfficeImageStyle imageStyle = new WebOfficeImageStyle();
                    // Each image is placed at its bookmark as a fixed 78 by 78 pixel picture.
                    imageStyle.setHeight("78px");
                    imageStyle.setWidth("78px");
                    wi.setImageStyle(imageStyle);
                    wi.setField(entry_yem_bookmark);
                    qrImageMarks.add(wi);
                }
            }

        }
        return qrImageMarks;
    }

    /**
     * Classifies each query by the columns listed in its entry: level 3 when any column is
     * FDETAILID, otherwise level 2 when one is FENTRYID, otherwise level 1. Level 1 feeds single
     * marks. Level 2 feeds first-level entry tables, matched on FENTRYID. Level 3 feeds
     * second-level tables, matched on FENTRYID and FDETAILID. Keys are query ids as strings.
     */
    private Map getDyLevleMap(List dyqueryIdsList, String yem_billId) {
        Map dyLevelMap = new HashMap();
        if (dyqueryIdsList.size() > 0) {
            QFilter filter1 = new QFilter("id", "in", dyqueryIdsList);
            DynamicObject[] dyquerydatasous = BusinessDataServiceHelper.load("yem_dyquerydatasou", "id,yem_sqleditor,yem_entryentity.yem_textfield,yem_entryentity.yem_textfieldcn", new QFilter[]{filter1});
            if (dyquerydatasous != null && dyquerydatasous.length > 0) {
                for (int i = 0; i < dyquerydatasous.length; i++) {
                    DynamicObject dyquerydatasou = dyquerydatasous[i];
                    String dyqueryId = dyquerydatasou.getString("id");
                    DynamicObjectCollection dyEntryentitys = dyquerydatasou.getDynamicObjectCollection(this.yem_entryentity);
                    List dyFields = new ArrayList();
                    int level = 1;
                    for (int j = 0; j < dyEntryentitys.size(); j++) {
                        String yem_textfield = dyEntryentitys.get(j).getString("yem_textfield");
                        dyFields.add(yem_textfield);
                        // Once FDETAILID is seen the level stays 3, because the level == 1 test
                        // keeps a later FENTRYID from lowering it. Columns [FID, FENTRYID,
                        // FDETAILID] and [FDETAILID, FENTRYID] both give 3, while [FENTRYID, X]
                        // gives 2.
                        if ("FDETAILID".equals(yem_textfield)) {
                            level = 3;
                        } else if (level == 1 && "FENTRYID".equals(yem_textfield)) {
                            level = 2;
                        }
                    }
                    dyLevelMap.put(dyqueryId, level);
                }
            }
        }
        return dyLevelMap;
    }

    /**
     * Runs each configured query's SQL on the secd route and keeps its rows as lists of column →
     * value maps, using the column names listed in the query's entry. Queries that return no rows
     * get no key, which the later steps read as "no values".
     */
    private Map getDyValsMap(List dyqueryIdsList, String yem_billId) {
        Map dyValsMap = new HashMap();

        if (dyqueryIdsList.size() > 0) {
            QFilter filter1 = new QFilter("id", "in", dyqueryIdsList);
            DynamicObject[] dyquerydatasous = BusinessDataServiceHelper.load("yem_dyquerydatasou", "id,yem_isinvoice,yem_sqleditor,yem_entryentity.yem_textfield,yem_entryentity.yem_textfieldcn", new QFilter[]{filter1});
            if (dyquerydatasous != null && dyquerydatasous.length > 0) {
                FormShowParameter showParameter = this.getView().getFormShowParameter();
                Map<String, Object> cusMap = showParameter.getCustomParams();
                for (int i = 0; i < dyquerydatasous.length; i++) {
                    DynamicObject dyquerydatasou = dyquerydatasous[i];
                    String dyqueryId = dyquerydatasou.getString("id");
                    boolean isInvoice = dyquerydatasou.getBoolean("yem_isinvoice");
                    DynamicObjectCollection dyEntryentitys = dyquerydatasou.getDynamicObjectCollection(this.yem_entryentity);
                    List dyFields = new ArrayList();
                    for (int j = 0; j < dyEntryentitys.size(); j++) {
                        String yem_textfield = dyEntryentitys.get(j).getString("yem_textfield");
                        dyFields.add(yem_textfield);
                    }
                    String sql = dyquerydatasou.getString("yem_sqleditor");
                    List<Object> sqlParams = new ArrayList<>();
                    // With an isInvoice param the SQL is bound in invoice mode, which also
                    // requires yem_arrorderentry_id. The first placeholder gets the bill id, and
                    // the second expands into one placeholder per comma-separated id. For example,
                    // "... FID = ? and FENTRYID in (?)" with ids "11, 12" becomes "... in (?,?)"
                    // with params [billId, "11", "12"]; ids are trimmed. Placeholders after the
                    // second get no value, so such SQL is limited to two.
                    if (cusMap.containsKey("isInvoice")) {
                        String yem_arrorderentry_id = cusMap.get("yem_arrorderentry_id").toString();
                        int first = sql.indexOf('?');
                        if (first >= 0) {
                            sqlParams.add(yem_billId);
                            int second = sql.indexOf('?', first + 1);
                            if (second >= 0) {
                                StringBuilder holders = new StringBuilder();
                                for (String entryId : yem_arrorderentry_id.split(",")) {
                                    if (holders.length() > 0) holders.append(",");
                                    holders.append("?");
                                    sqlParams.add(entryId.trim());
                                }
                                sql = sql.substring(0, second) + holders + sql.substring(second + 1);
                            }
                        }
                    } else {
                        // Outside invoice mode every '?' character in the SQL text is bound to the
                        // bill id, so three placeholders give [billId, billId, billId].
                        for (int j = 0; j < sql.length(); j++) {
                            if (sql.charAt(j) == '?') sqlParams.add(yem_billId);
                        }
                    }
                    DataSet data = DB.queryDataSet("", DBRoute.of("secd"), sql, sqlParams.toArray());
                    List list = new ArrayList();
                    while (data.hasNext()) {
                        // Each result row becomes a map from the configured column names to their
                        // values; other columns in the result set are not kept.
                        Row row = data.next();
                        Map val = new HashMap();
                        for (int j = 0; j < dyFields.size(); j++) {
                            String field = dyFields.get(j).toString();
                            val.put(field, row.get(field));
                        }
                        list.add(val);
                    }

                    if (list.size() > 0) dyValsMap.put(dyqueryId, list);
                }
            }
        }
        return dyValsMap;
    }

    /**
     * Turns level-1 queries into single marks using only the first result row. Every type "B" grid
     * row bound to such a query becomes a mark holding that row's yem_dyqueryfield column,
     * formatted by its data type; a null column gives "". Parent entry and entity flag are not
     * checked, so a "B" row under a table bookmark whose query is level 1 also becomes a single
     * mark. Queries with no rows are skipped.
     */
    private List getDyBillMarks(Map dyLevelMap, Map dyValsMap, int size, DynamicObjectCollection entryentitys) {
        List dyBillMarks = new ArrayList();
        Iterator levelIt = dyLevelMap.keySet().iterator();
        while (levelIt.hasNext()) {
            String dyqueryId = levelIt.next().toString();
            int level = Integer.parseInt(dyLevelMap.get(dyqueryId).toString());
            if (level == 1) {// 如果是第一层
                if (dyValsMap.containsKey(dyqueryId)) {
                    List list = (List) dyValsMap.get(dyqueryId);
                    Map valMap = (Map) list.get(0);

                    for (int i = 0; i < size; i++) {
                        DynamicObject entryentity = entryentitys.get(i);
                        String entry_yem_fieldtype = entryentity.getString(this.yem_fieldtype);
                        if ("B".equals(entry_yem_fieldtype)) {
                            DynamicObject entry_yem_dyquery = entryentity.getDynamicObject(this.yem_dyquery);
                            String entry_dyqueryId = entry_yem_dyquery.getString("id");
                            String entry_yem_dyqueryfield = entryentity.getString(this.yem_dyqueryfield);
                            String entry_yem_bookmark = entryentity.getString(this.yem_bookmark);
                            String yem_datatype = entryentity.getString(this.yem_datatype);
                            int yem_precision = entryentity.getInt(this.yem_precision);

                            if (dyqueryId.equals(entry_dyqueryId)) {
                                String val = valMap.get(entry_yem_dyqueryfield) == null ? "" : WebOfficeComUtils.objecttransformation(valMap.get(entry_yem_dyqueryfield), yem_datatype, yem_precision);
                                dyBillMarks.add(new WebOfficeMark(entry_yem_bookmark, val));
                            }
                        }
                    }
                }
            }
        }

        return dyBillMarks;
    }

    /**
     * Builds table bookmark → {entry row id → {bookmark → text}} for tables bound to first-level
     * entries of the bill. For each table bookmark it scans all grid rows. Type "A" field rows
     * under that bookmark fill in values, and the matching entity row pre-creates an empty map per
     * entry row. In invoice mode only the rows selected by the invoice params are included.
     */
    private Map getOneLeveLEntityValMap(Map entityKeyMap, Map entityBookMarkMap, int size, DynamicObjectCollection entryentitys, DynamicObject dynamicObject) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> cusMap = showParameter.getCustomParams();
        // 发票下查过来的标识
        String yem_arrorderentry_id = null;
        Map yem_goodentry_map = new HashMap();

        // Invoice mode is signalled by the presence of isInvoice and needs yem_arrorderentry_id
        // and yem_goodentry_map. yem_goodentry_map is keyed by entry seq. The ids of bill rows
        // whose seq is one of its keys are added to it, so later checks can match by row id. Only
        // the two bill keys below have a known goods entry; for any other bill no ids are added.
        if (cusMap.containsKey("isInvoice")) {//通过发票调用过来
            yem_arrorderentry_id = cusMap.get("yem_arrorderentry_id").toString();
            yem_goodentry_map = (Map) cusMap.get("yem_goodentry_map");
            String yem_bill = cusMap.get("yem_bill").toString();
            String yem_billId = cusMap.get("yem_billId").toString();
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(yem_billId, yem_bill);
            if (null != obj) {
                DynamicObjectCollection entryCol = null;
                if ("yem_is_surrenderdoc".equals(yem_bill)) {// 配送管理
                    entryCol = obj.getDynamicObjectCollection("yem_yem_goodentry");
                } else if ("yem_is_arrorderbill".equals(yem_bill)) {// 到货单
                    entryCol = obj.getDynamicObjectCollection("yem_goodentry");
                }

                if (null != entryCol && entryCol.size() > 0) {
                    for (int i = 0; i < entryCol.size(); i++) {
                        DynamicObject entry = entryCol.get(i);
                        String seq = entry.getString("seq");
                        if (yem_goodentry_map.containsKey(seq)) {
                            String id = entry.getString("id");
                            yem_goodentry_map.put(id, id);
                        }
                    }

                }
            }
        }

        Map oneLeveLEntityValMap = new HashMap();
        Iterator iterator = entityBookMarkMap.keySet().iterator();
        while (iterator.hasNext()) {
            // entityKey is the table bookmark, and entityVal is the entry key its entity row bound
            // it to.
            String entityKey = iterator.next().toString();
            String entityVal = entityBookMarkMap.get(entityKey).toString();

            for (int i = 0; i < size; i++) {
                DynamicObject entryentity = entryentitys.get(i);
                String entry_yem_bill = entryentity.getString(this.yem_bill);
                boolean entry_yem_isentity = entryentity.getBoolean(this.yem_isentity);
                String entry_yem_field = entryentity.getString(this.yem_field);
                String entry_yem_bookmark = entryentity.getString(this.yem_bookmark);
                if (!entry_yem_isentity) {// 如果不是实体
                    String entry_yem_fieldtype = entryentity.getString(this.yem_fieldtype);
                    String entry_yem_parententry = entryentity.getString(this.yem_parententry);
                    String yem_datatype = entryentity.getString(this.yem_datatype);
                    int yem_precision = entryentity.getInt(this.yem_precision);

                    if ("A".equals(entry_yem_fieldtype)) {
                        if (entry_yem_parententry != null && entry_yem_parententry.equals(entityKey)) {
                            String[] field = entry_yem_field.split("\\.");
                            String firstKey = field[0];
                            // The field's first segment is a first-level entry when entityKeyMap
                            // names the row's bill as its parent and the table bookmark is bound
                            // to that same entry. For table "tbl" bound to "e1" and field
                            // "e1.material.name", each e1 row is walked through material and its
                            // name is read.
                            if (entityKeyMap.containsKey(firstKey)) {
                                String parentKey1 = entityKeyMap.get(firstKey).toString();
                                if (entry_yem_bill.equals(parentKey1) && entityVal.equals(firstKey)) {
                                    DynamicObjectCollection objs = dynamicObject.getDynamicObjectCollection(firstKey);
                                    Map map = new HashMap();
                                    if (oneLeveLEntityValMap.containsKey(entityKey))
                                        map = (Map) oneLeveLEntityValMap.get(entityKey);
                                    for (int j = 0; j < objs.size(); j++) {
                                        boolean isBasedata = false;
                                        DynamicObject obj = objs.get(j);
                                        String id = obj.getString("id");
                                        for (int k = 1; k < field.length - 1; k++) {
                                            if (obj != null) obj = obj.getDynamicObject(field[k]);
                                        }
                                        String value = "";
                                        if ("G".equals(yem_datatype)) isBasedata = true;
                                        if (isBasedata) {
                                            value = obj == null ? "" : WebOfficeComUtils.objecttransformation(obj.get(field[field.length - 1] + "_tag"), yem_datatype, yem_precision);
                                        } else {
                                            value = obj == null ? "" : WebOfficeComUtils.objecttransformation(obj.get(field[field.length - 1]), yem_datatype, yem_precision);
                                        }

                                        // The first field processed for this entity creates one
                                        // map per entry row that passes the invoice id filter.
                                        // Later fields only add to the existing maps, and only
                                        // when the value is non-empty. Rows already left out of a
                                        // pre-filtered map are not added back.
                                        if (map.containsKey(id)) {
                                            Map val = (Map) map.get(id);
                                            if (StringUtils.isNotEmpty(value) && val != null)
                                                val.put(entry_yem_bookmark, value);
                                        } else if (null == yem_arrorderentry_id || yem_arrorderentry_id.contains(id) || yem_goodentry_map.containsKey(id)) {
                                            Map val = new HashMap();
                                            val.put(entry_yem_bookmark, value);
                                            map.put(id, val);
                                        }
                                    }
                                    oneLeveLEntityValMap.put(entityKey, map);
                                }
                            } else {
                                // Here the first segment is not an entry, so the field is a bill
                                // header value. Only its last segment is read, directly from the
                                // bill: "b.billno" reads billno. The same text is then put on
                                // every row of the entry bound to the parent bookmark, so a table
                                // of three rows shows the bill number on all three.
                                if (!"".equals(entry_yem_parententry)) {
                                    Map map = new HashMap();
                                    if (oneLeveLEntityValMap.containsKey(entityKey))
                                        map = (Map) oneLeveLEntityValMap.get(entityKey);
                                    boolean isBasedata = false;

                                    String value = "";
                                    if ("G".equals(yem_datatype)) isBasedata = true;
                                    if (isBasedata) {
                                        // The null test looks at the plain property even for type
                                        // "G", whose text is then taken from <field>_tag.
                                        value = dynamicObject.get(field[field.length - 1]) == null ? "" : WebOfficeComUtils.objecttransformation(dynamicObject.get(field[field.length - 1] + "_tag"), yem_datatype, yem_precision);
                                    } else {
                                        value = dynamicObject.get(field[field.length - 1]) == null ? "" : WebOfficeComUtils.objecttransformation(dynamicObject.get(field[field.length - 1]), yem_datatype, yem_precision);
                                    }

                                    DynamicObjectCollection objs = dynamicObject.getDynamicObjectCollection(entityBookMarkMap.get(entry_yem_parententry).toString());
                                    for (int j = 0; j < objs.size(); j++) {
                                        DynamicObject obj = objs.get(j);
                                        String id = obj.getString("id");
                                        if (map.containsKey(id)) {
                                            Map val = (Map) map.get(id);
                                            if (StringUtils.isNotEmpty(value) && val != null)
                                                val.put(entry_yem_bookmark, value);
                                        } else if (null == yem_arrorderentry_id || yem_arrorderentry_id.contains(id) || yem_goodentry_map.containsKey(id)) {
                                            // A row enters the table map only when no invoice
                                            // filter applies, when its id occurs in the
                                            // yem_arrorderentry_id text, or when it is a key of
                                            // yem_goodentry_map. Rows left out here are not added
                                            // later by other fields.
                                            Map val = new HashMap();
                                            val.put(entry_yem_bookmark, value);
                                            map.put(id, val);
                                        }
                                    }

                                    oneLeveLEntityValMap.put(entityKey, map);
                                }

                            }
                        }
                    }
                } else {// 如果是实体
                    // The entity row of this table pre-creates one empty value map per entry row,
                    // filtered like the field rows, but only if no field row has created the
                    // table's map yet. Maps that never receive a value are dropped later by
                    // getDyOneLeveLEntityValMap, so an entity row alone adds no blank table lines.
                    String entry_yem_entity = entryentity.getString(this.yem_entity);
                    if (entityKeyMap.containsKey(entry_yem_entity) && entityVal.equals(entry_yem_entity)) {
                        String parentKey1 = entityKeyMap.get(entry_yem_entity).toString();
                        if (entry_yem_bill.equals(parentKey1)) {
                            DynamicObjectCollection objs = dynamicObject.getDynamicObjectCollection(entry_yem_entity);
                            Map map = new HashMap();
                            if (!oneLeveLEntityValMap.containsKey(entityKey)) {
                                for (int j = 0; j < objs.size(); j++) {
                                    // Adding stops once every entry row has a map. With an invoice
                                    // filter active, the map may never reach the row count, so all
                                    // rows are still checked.
                                    if (map.size() != objs.size()) {
                                        String id = objs.get(j).getString("id");
                                        if (null == yem_arrorderentry_id) {
                                            Map val = new HashMap();
                                            map.put(id, val);
                                        } else if (null != yem_arrorderentry_id && (yem_arrorderentry_id.contains(id) || yem_goodentry_map.containsKey(id))) {
                                            Map val = new HashMap();
                                            map.put(id, val);
                                        }
                                    }
                                }
                                oneLeveLEntityValMap.put(entityKey, map);
                            }
                        }
                    }
                }
            }
        }

        return oneLeveLEntityValMap;
    }

    /**
     * Builds table bookmark → {first-level row id → list of {"FID": second-level row id, bookmark
     * → text}}. It covers type "A" fields under a second-level entry, one whose parent's parent is
     * the row's bill. Every first-level row gets a list, even one with no sub-rows. No invoice
     * filter is applied here, and the binding check uses only yem_parententry.
     */
    private Map getTwoLeveLEntityValMap(Map entityKeyMap, Map entityBookMarkMap, int size, DynamicObjectCollection entryentitys, DynamicObject dynamicObject) {
        Map twoLeveLEntityValMap = new HashMap();
        Iterator iterator = entityBookMarkMap.keySet().iterator();
        while (iterator.hasNext()) {
            String entityKey = iterator.next().toString();
            String entityVal = entityBookMarkMap.get(entityKey).toString();

            for (int i = 0; i < size; i++) {
                DynamicObject entryentity = entryentitys.get(i);
                String entry_yem_bill = entryentity.getString(this.yem_bill);
                boolean entry_yem_isentity = entryentity.getBoolean(this.yem_isentity);
                String entry_yem_field = entryentity.getString(this.yem_field);
                String entry_yem_bookmark = entryentity.getString(this.yem_bookmark);
                if (!entry_yem_isentity) {
                    String entry_yem_fieldtype = entryentity.getString(this.yem_fieldtype);
                    String entry_yem_parententry = entryentity.getString(this.yem_parententry);
                    String yem_datatype = entryentity.getString(this.yem_datatype);
                    int yem_precision = entryentity.getInt(this.yem_precision);
                    if ("A".equals(entry_yem_fieldtype)) {
                        if (entry_yem_parententry != null && entry_yem_parententry.equals(entityKey)) {
                            String[] field = entry_yem_field.split("\\.");
                            String firstKey = field[0];
                            // For field "e2.qty" with e2 under e1 and e1 under bill b, parentKey1
                            // is e1 and parentKey2 is b. The bill's e1 rows are walked, and each
                            // row's own e2 rows supply qty.
                            if (entityKeyMap.containsKey(firstKey)) {
                                String parentKey1 = entityKeyMap.get(firstKey).toString();
                                if (entityKeyMap.containsKey(parentKey1)) {
                                    String parentKey2 = entityKeyMap.get(parentKey1).toString();
                                    if (entry_yem_bill.equals(parentKey2)) {
                                        Map entityVal2Map2 = new HashMap();
                                        if (twoLeveLEntityValMap.containsKey(entityKey))
                                            entityVal2Map2 = (Map) twoLeveLEntityValMap.get(entityKey);
                                        DynamicObjectCollection level1Objs = dynamicObject.getDynamicObjectCollection(parentKey1);
                                        for (int j = 0; j < level1Objs.size(); j++) {
                                            String id = level1Objs.get(j).getString("id");
                                            List list = new ArrayList();
                                            if (entityVal2Map2.containsKey(id)) list = (List) entityVal2Map2.get(id);
                                            DynamicObjectCollection objs = level1Objs.get(j).getDynamicObjectCollection(firstKey);
                                            for (int k = 0; k < objs.size(); k++) {
                                                boolean isBasedata = false;
                                                DynamicObject obj = objs.get(k);
                                                String id2 = obj.getString("id");
                                                for (int n = 1; n < field.length - 1; n++) {
                                                    if (obj != null) obj = obj.getDynamicObject(field[n]);
                                                }

                                                String value = "";
                                                if ("G".equals(yem_datatype)) isBasedata = true;
                                                if (isBasedata) {
                                                    value = obj == null ? "" : WebOfficeComUtils.objecttransformation(obj.get(field[field.length - 1] + "_tag"), yem_datatype, yem_precision);
                                                } else {
                                                    value = obj == null ? "" : WebOfficeComUtils.objecttransformation(obj.get(field[field.length - 1]), yem_datatype, yem_precision);
                                                }
                                                // Fields are merged by position. The first field of
                                                // a table appends one map per sub-row. A later field
                                                // finds the list already as long as the sub-row
                                                // collection and writes into map k. With two
                                                // sub-rows and fields "qty" then "price", qty
                                                // appends two maps with FID set, and price fills
                                                // both in place.
                                                if (list.size() == objs.size()) {
                                                    Map val = (Map) list.get(k);
                                                    val.put(entry_yem_bookmark, value);
                                                } else {
                                                    Map val = new HashMap();
                                                    val.put("FID", id2);
                                                    val.put(entry_yem_bookmark, value);
                                                    list.add(val);
                                                }
                                            }
                                            entityVal2Map2.put(id, list);
                                        }

                                        twoLeveLEntityValMap.put(entityKey, entityVal2Map2);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return twoLeveLEntityValMap;
    }

    /**
     * Adds level-2 query columns into the first-level table map and then prunes it. For each type
     * "B" field row under a table bookmark whose query is level 2, every query row whose FENTRYID
     * equals an entry row id puts its column value under the field's bookmark. The scan covers the
     * rows of every table in the map, not only the one bound to entityKey.
     */
    private Map getDyOneLeveLEntityValMap(Map entityBookMarkMap, int size, DynamicObjectCollection entryentitys, Map dyLevelMap, Map dyValsMap, Map oneLeveLEntityValMap) {
        Iterator iterator = entityBookMarkMap.keySet().iterator();
        while (iterator.hasNext()) {
            String entityKey = iterator.next().toString();
            String entityVal = entityBookMarkMap.get(entityKey).toString();

            for (int i = 0; i < size; i++) {
                DynamicObject entryentity = entryentitys.get(i);
                String entry_yem_fieldtype = entryentity.getString(this.yem_fieldtype);
                String entry_yem_dyqueryfield = entryentity.getString(this.yem_dyqueryfield);
                boolean entry_yem_isentity = entryentity.getBoolean(this.yem_isentity);
                String entry_yem_bookmark = entryentity.getString(this.yem_bookmark);
                String entry_yem_parententry = entryentity.getString(this.yem_parententry);
                String yem_datatype = entryentity.getString(this.yem_datatype);
                int yem_precision = entryentity.getInt(this.yem_precision);

                if (!entry_yem_isentity) {
                    if ("B".equals(entry_yem_fieldtype)) {
                        if (entry_yem_parententry != null && entry_yem_parententry.equals(entityKey)) {
                            DynamicObject entry_yem_dyquery = entryentity.getDynamicObject(this.yem_dyquery);
                            String dyqueryId = entry_yem_dyquery.getString("id");
                            int level = Integer.parseInt(dyLevelMap.get(dyqueryId).toString());
                            // Only level-2 queries are handled here. Level 3 goes to
                            // getDyTwoLeveLEntityValMap, and level 1 was already turned into
                            // single marks by getDyBillMarks.
                            if (level == 2) {
                                Iterator entityVal1It = oneLeveLEntityValMap.keySet().iterator();
                                while (entityVal1It.hasNext()) {
                                    String entryBookmark = entityVal1It.next().toString();
                                    Map val1Map = (Map) oneLeveLEntityValMap.get(entryBookmark);
                                    Iterator val1It = val1Map.keySet().iterator();
                                    while (val1It.hasNext()) {
                                        String id = val1It.next().toString();
                                        Map valMap = (Map) val1Map.get(id);
                                        if (dyValsMap.containsKey(dyqueryId)) {
                                            List dyValList = (List) dyValsMap.get(dyqueryId);
                                            for (int j = 0; j < dyValList.size(); j++) {
                                                Map dyValMap = (Map) dyValList.get(j);
                                                // FENTRYID is compared as text with the entry row
                                                // id, so a numeric query value 1001 matches row id
                                                // "1001" through toString.
                                                String FENTRYID = dyValMap.get("FENTRYID").toString();
                                                if (id.equals(FENTRYID)) {
                                                    String val = dyValMap.get(entry_yem_dyqueryfield) == null ? "" : WebOfficeComUtils.objecttransformation(dyValMap.get(entry_yem_dyqueryfield), yem_datatype, yem_precision);
                                                    valMap.put(entry_yem_bookmark, val);
                                                }
                                            }
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }

        // 去掉没有取到值的明细行
        Map oneLeveLEntityValMap_new = new HashMap();

        // Pruning keeps only rows whose value map holds at least one bookmark, and a table whose
        // rows are all empty disappears from the result. {tbl: {r1: {}, r2: {qty: "3"}}} becomes
        // {tbl: {r2: {qty: "3"}}}.
        Iterator keyIt = oneLeveLEntityValMap.keySet().iterator();
        while (keyIt.hasNext()) {
            String key = keyIt.next().toString();
            Map val1Map = (Map) oneLeveLEntityValMap.get(key);
            Iterator val1It = val1Map.keySet().iterator();
            while (val1It.hasNext()) {
                String id = val1It.next().toString();
                Map valMap = (Map) val1Map.get(id);
                if (valMap.keySet().size() != 0) {
                    if (oneLeveLEntityValMap_new.containsKey(key)) {
                        Map val1Map_new = (Map) oneLeveLEntityValMap_new.get(key);
                        val1Map_new.put(id, valMap);
                        oneLeveLEntityValMap_new.put(key, val1Map_new);
                    } else {
                        Map val1Map_new = new HashMap();
                        val1Map_new.put(id, valMap);
                        oneLeveLEntityValMap_new.put(key, val1Map_new);
                    }
                }
            }
        }

        return oneLeveLEntityValMap_new;
    }

    /**
     * Merges level-3 query rows into the two-level table map under the bookmarks of type "B" field
     * rows. Each query row is placed by FENTRYID (first-level row) and FDETAILID (second-level
     * row). An existing map with the same FID gets the value; otherwise a new {FID, bookmark} map
     * is appended. A FENTRYID with no list yet gets a new one. The map passed in is modified and
     * also returned.
     */
    private Map getDyTwoLeveLEntityValMap(Map entityBookMarkMap, int size, DynamicObjectCollection entryentitys, Map dyLevelMap, Map dyValsMap, Map twoLeveLEntityValMap) {
        Iterator iterator = entityBookMarkMap.keySet().iterator();
        while (iterator.hasNext()) {
            String entityKey = iterator.next().toString();
            String entityVal = entityBookMarkMap.get(entityKey).toString();

            for (int i = 0; i < size; i++) {
                DynamicObject entryentity = entryentitys.get(i);
                String entry_yem_fieldtype = entryentity.getString(this.yem_fieldtype);
                String entry_yem_dyqueryfield = entryentity.getString(this.yem_dyqueryfield);
                boolean entry_yem_isentity = entryentity.getBoolean(this.yem_isentity);
                String entry_yem_bookmark = entryentity.getString(this.yem_bookmark);
                String entry_yem_parententry = entryentity.getString(this.yem_parententry);
                String yem_datatype = entryentity.getString(this.yem_datatype);
                int yem_precision = entryentity.getInt(this.yem_precision);

                if (!entry_yem_isentity) {
                    if ("B".equals(entry_yem_fieldtype)) {
                        if (entry_yem_parententry != null && entry_yem_parententry.equals(entityKey)) {
                            DynamicObject entry_yem_dyquery = entryentity.getDynamicObject(this.yem_dyquery);
                            String dyqueryId = entry_yem_dyquery.getString("id");
                            int level = Integer.parseInt(dyLevelMap.get(dyqueryId).toString());
                            if (level == 3) {
                                Map entityVal2 = new HashMap();
                                if (twoLeveLEntityValMap.containsKey(entityKey))
                                    entityVal2 = (Map) twoLeveLEntityValMap.get(entityKey);
                                if (dyValsMap.containsKey(dyqueryId)) {
                                    List dyValsList = (List) dyValsMap.get(dyqueryId);
                                    for (int j = 0; j < dyValsList.size(); j++) {
                                        Map dyValMap = (Map) dyValsList.get(j);
                                        // Level-3 queries must return non-null FENTRYID and
                                        // FDETAILID in every row, since both are turned into
                                        // strings here.
                                        String FENTRYID = dyValMap.get("FENTRYID").toString();
                                        String FDETAILID = dyValMap.get("FDETAILID").toString();
                                        String val = dyValMap.get(entry_yem_dyqueryfield) == null ? "" : WebOfficeComUtils.objecttransformation(dyValMap.get(entry_yem_dyqueryfield), yem_datatype, yem_precision);
                                        // Suppose the list for first-level row "r1" holds [{FID:
                                        // "d1"}]. A query row (r1, d1, 5) sets the bookmark to "5"
                                        // on that map, while (r1, d2, 7) appends {FID: "d2",
                                        // bookmark: "7"}. A row for "r9" with no list creates
                                        // [{FID, bookmark}].
                                        if (entityVal2.containsKey(FENTRYID)) {
                                            List val2List = (List) entityVal2.get(FENTRYID);
                                            boolean has = false;
                                            for (int k = 0; k < val2List.size(); k++) {
                                                Map val2 = (Map) val2List.get(k);
                                                String FID = val2.get("FID").toString();
                                                if (FID.equals(FDETAILID)) {
                                                    val2.put(entry_yem_bookmark, val);
                                                    has = true;
                                                }
                                            }
                                            if (!has) {
                                                Map val2Map = new HashMap();
                                                val2Map.put("FID", FDETAILID);
                                                val2Map.put(entry_yem_bookmark, val);
                                                val2List.add(val2Map);
                                                entityVal2.put(FENTRYID, val2List);
                                            }
                                        } else {
                                            List val2List = new ArrayList();
                                            Map val2Map = new HashMap();
                                            val2Map.put("FID", FDETAILID);
                                            val2Map.put(entry_yem_bookmark, val);
                                            val2List.add(val2Map);
                                            entityVal2.put(FENTRYID, val2List);
                                        }
                                    }
                                }
                                twoLeveLEntityValMap.put(entityKey, entityVal2);
                            }
                        }
                    }
                }
            }
        }

        return twoLeveLEntityValMap;
    }

    /**
     * Pushes everything to the control: header marks, query marks and QR pictures first, then each
     * table. A table becomes a row-by-column string array. Its first row fills the bookmarks
     * themselves, and the other rows are appended to the document table named after the table
     * bookmark. Any exception while building tables is printed and rethrown as a KDBizException
     * with a localized configuration-error message; marks already sent stay applied.
     */
    private void setData(List billMarks, List dyBillMarks, Map oneLeveLEntityValMap, Map twoLeveLEntityValMap, Map entityBookMarkMap, Map entityFieldBookMarkSortMap, List qrImageMarks) {
        WebOffice webOffice = this.getControl(this.yem_webofficeap);
        if (billMarks.size() > 0) {
            webOffice.modifyMarks(billMarks);
        }
        if (dyBillMarks.size() > 0) {
            webOffice.modifyMarks(dyBillMarks);
        }
        if (qrImageMarks.size() > 0) {
            webOffice.insertPictures(qrImageMarks);
        }
        try {
            Iterator iterator = entityBookMarkMap.keySet().iterator();
            while (iterator.hasNext()) {
                String entityKey = iterator.next().toString();
                String entityVal = entityBookMarkMap.get(entityKey).toString();
                // Tables with no field rows under them are skipped. The column count is the number
                // of field bookmarks under the table.
                if (!entityFieldBookMarkSortMap.containsKey(entityKey)) continue;
                Map bookmarks = (Map) entityFieldBookMarkSortMap.get(entityKey);
                int bookmarksSize = bookmarks.size();
                if (bookmarksSize == 0) continue;
                int rowCount = 0;
                // With second-level data, the row count is the total number of sub-rows across all
                // first-level rows, so lists of sizes 2 and 3 give 5. Otherwise it is the number
                // of first-level rows left after pruning.
                if (twoLeveLEntityValMap.containsKey(entityKey)) {
                    Map vals = (Map) twoLeveLEntityValMap.get(entityKey);
                    Iterator valsIterator = vals.keySet().iterator();
                    while (valsIterator.hasNext()) {
                        String valsKey = valsIterator.next().toString();
                        List list = (List) vals.get(valsKey);
                        rowCount += list.size();
                    }
                } else {
                    Map val = (Map) oneLeveLEntityValMap.get(entityKey);
                    rowCount = val.size();
                }
                String[][] tableDatas = new String[rowCount][bookmarksSize];
                // A table with no rows sends nothing, so its bookmarks keep the template's text.
                if (tableDatas.length == 0) continue;
                // Each sub-row becomes one table line, matched to its first-level row by the
                // two-level map's key. In each column the first-level row's value wins over the
                // sub-row's, so first-level fields repeat on every line of their parent. Every
                // builder above creates HashMaps, so the HashMap casts hold.
                if (twoLeveLEntityValMap.containsKey(entityKey)) {
                    int index = 0;
                    boolean hasSeq = false;
                    String seqKey = "";
                    Map oneVals = oneLeveLEntityValMap.containsKey(entityKey) ? (HashMap) oneLeveLEntityValMap.get(entityKey) : new HashMap();
                    Map twoVals = (Map) twoLeveLEntityValMap.get(entityKey);
                    Iterator twoValsIterator = twoVals.keySet().iterator();
                    while (twoValsIterator.hasNext()) {
                        String twoValsKey = twoValsIterator.next().toString();
                        Map oneVal = oneVals.containsKey(twoValsKey) ? (HashMap) oneVals.get(twoValsKey) : new HashMap();
                        List list = (List) twoVals.get(twoValsKey);
                        for (int i = 0; i < list.size(); i++) {
                            Map twoVal = (Map) list.get(i);
                            Iterator bookmarksIterator = bookmarks.keySet().iterator();
                            while (bookmarksIterator.hasNext()) {
                                String bookmarkKey = bookmarksIterator.next().toString();
                                int bookmarkIndex = Integer.parseInt(bookmarks.get(bookmarkKey).toString());
                                String val = "";
                                if (oneVal.containsKey(bookmarkKey)) {
                                    val = oneVal.get(bookmarkKey).toString();
                                } else if (twoVal.containsKey(bookmarkKey)) {
                                    val = twoVal.get(bookmarkKey).toString();
                                }
                                tableDatas[index][bookmarkIndex] = val;
                            }
                            index++;
                        }
                    }
                } else if (oneLeveLEntityValMap.containsKey(entityKey)) {
                    boolean hasSeq = false;
                    String seqKey = "";
                    Map oneVals = (Map) oneLeveLEntityValMap.get(entityKey);
                    // A column whose bookmark name contains the localized text loaded under
                    // TPWebofficeNew_6 is taken as the sequence column. If several match, the last
                    // one iterated wins.
                    Iterator seqBookmarksIterator = bookmarks.keySet().iterator();
                    while (seqBookmarksIterator.hasNext()) {
                        String bookmarkKey = seqBookmarksIterator.next().toString();
                        if (bookmarkKey.indexOf(ResManager.loadKDString("序号", "TPWebofficeNew_6", "yem-base")) != -1) {
                            seqKey = bookmarkKey;
                            hasSeq = true;
                        }
                    }

                    if (hasSeq) {
                        // 按序号排列明细行
                        int minSeq = 0;
                        // The sequence column's value must parse as an int, or the table fails
                        // with the configuration error. After the scan, minSeq holds the smallest
                        // and maxSeq the largest sequence value among the rows.
                        int maxSeq = 0;
                        for (int i = 0; i < rowCount; i++) {
                            Iterator oneValsIterator = oneVals.keySet().iterator();
                            while (oneValsIterator.hasNext()) {
                                String oneValKey = oneValsIterator.next().toString();
                                Map oneVal = (Map) oneVals.get(oneValKey);
                                int seq = Integer.parseInt(oneVal.get(seqKey).toString());
                                if (seq > maxSeq) maxSeq = seq;
                                if (minSeq != 0 && seq >= minSeq) continue;
                                minSeq = seq;
                            }
                        }
                        int index = 0;
                        // Seq-ordered fill: rows are written in ascending seq from minSeq up to
                        // the largest seq, so gaps in the seq values are skipped. With seqs
                        // {2,3,5}, i runs over 2..5 and the rows fill table rows 0, 1 and 2. The
                        // (seq > 1 && rowCount == 1) clause makes a single row land at index 0
                        // whatever its seq.
                        for (int i = minSeq; i <= maxSeq; i++) {
                            Iterator oneValsIterator = oneVals.keySet().iterator();
                            while (oneValsIterator.hasNext()) {
                                String oneValKey = oneValsIterator.next().toString();
                                Map oneVal = (Map) oneVals.get(oneValKey);
                                int seq = Integer.parseInt(oneVal.get(seqKey).toString());
                                if (seq == i || (seq > 1 && rowCount == 1)) {
                                    Iterator bookmarksIterator = bookmarks.keySet().iterator();
                                    while (bookmarksIterator.hasNext()) {
                                        String bookmarkKey = bookmarksIterator.next().toString();
                                        int bookmarkIndex = Integer.parseInt(bookmarks.get(bookmarkKey).toString());
                                        String val = "";
                                        if (oneVal.containsKey(bookmarkKey))
                                            val = oneVal.get(bookmarkKey).toString();
                                        tableDatas[index][bookmarkIndex] = val;
                                    }
                                    index++;
                                }
                            }
                        }
                    } else {
                        // Without a sequence column, rows follow HashMap key order, which is not
                        // tied to the order of the entry rows in the bill.
                        int index = 0;
                        Iterator oneValsIterator = oneVals.keySet().iterator();
                        while (oneValsIterator.hasNext()) {
                            String oneValKey = oneValsIterator.next().toString();
                            Map oneVal = (Map) oneVals.get(oneValKey);
                            Iterator bookmarksIterator = bookmarks.keySet().iterator();
                            while (bookmarksIterator.hasNext()) {
                                String bookmarkKey = bookmarksIterator.next().toString();
                                int bookmarkIndex = Integer.parseInt(bookmarks.get(bookmarkKey).toString());
                                String val = "";
                                if (oneVal.containsKey(bookmarkKey)) val = oneVal.get(bookmarkKey).toString();
                                tableDatas[index][bookmarkIndex] = val;
                            }
                            index++;
                        }
                    }
                }
                // 第一行写入书签，其余行追加到表格
                List marks2 = new ArrayList();
                // The first table row is written to the bookmarks. Cells never assigned, such as a
                // column index that no field row uses, stay null and are skipped.
                Iterator bookmarksIterator = bookmarks.keySet().iterator();
                while (bookmarksIterator.hasNext()) {
                    String valkey = bookmarksIterator.next().toString();
                    int valIndex = Integer.parseInt(bookmarks.get(valkey).toString());
                    if (tableDatas.length != 0 && tableDatas[0][valIndex] != null)
                        marks2.add(new WebOfficeMark(valkey, tableDatas[0][valIndex]));
                }
                if (marks2.size() > 0) {
                    webOffice.modifyMarks(marks2);
                    // Rows after the first are copied into a (rowCount - 1)-row array and appended
                    // to the table named by the table bookmark; 4 rows and 3 columns send one 3x3
                    // array. Nothing is appended when no first-row cell was set.
                    if (tableDatas.length > 1) {
                        String[][] tableDatas2 = new String[rowCount - 1][bookmarksSize];
                        for (int i = 0; i < rowCount - 1; i++) {
                            for (int j = 0; j < bookmarksSize; j++) {
                                tableDatas2[i][j] = tableDatas[i + 1][j];
                            }
                        }
                        webOffice.addTableRows(entityKey, tableDatas2);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new KDBizException(ResManager.loadKDString("关联明细-书签配置出错，请联系管理员！", "TPWebofficeNew_7", "yem-base"));
        }
    }

    /**
     * Writes the grid as the yem_bookmarkrelation record of the template. The first record found
     * for the template id is reloaded in full and updated; otherwise a new one is created. Header
     * fields, including creator and creation time, are reset on every save. The entry is rebuilt
     * from the grid, so rows removed from the grid vanish from the record. The template record
     * must exist, since its name and number are read.
     */
    public void saveBookmarkRelation(IDataModel model, String yem_modelid) {
        DynamicObject webofficemodel = BusinessDataServiceHelper.loadSingle(yem_modelid, "yem_webofficemodel");
        // 查询模板对应的书签关联
        QFilter qFilter1 = new QFilter("yem_webofficemodel", "=", BigDecimalUtils.toBigDecimal(yem_modelid).longValue());
        DynamicObject[] bookmarkrelations = BusinessDataServiceHelper.load("yem_bookmarkrelation", "id", new QFilter[]{qFilter1});// 获取关联字段

        DynamicObject bookmarkrelation = null;
        if (bookmarkrelations != null && bookmarkrelations.length > 0) {
            bookmarkrelation = bookmarkrelations[0];
            bookmarkrelation = BusinessDataServiceHelper.loadSingle(bookmarkrelation.getPkValue(), "yem_bookmarkrelation");
        } else {
            bookmarkrelation = BusinessDataServiceHelper.newDynamicObject("yem_bookmarkrelation");
        }

        // The same fixed organization id is written to org, createorg and useorg.
        long orgId = 1026161043572809728L;
        bookmarkrelation.set("org", orgId);//组织
        bookmarkrelation.set("createorg", orgId);//创建组织
        bookmarkrelation.set("useorg", orgId);//使用组织
        // Name and number derive from the template: template number "T01" gives relation number
        // "T01_001".
        bookmarkrelation.set("name", webofficemodel.get("name") + ResManager.loadKDString("书签关联", "TPWebofficeNew_8", "yem-base"));//名称
        bookmarkrelation.set("number", webofficemodel.get("number") + "_001");//编号
        bookmarkrelation.set("status", "A");//数据状态
        bookmarkrelation.set("enable", "1");//使用状态
        // Status "A", enable "1" and ctrlstrategy "5" are fixed codes written on every save.
        // Creator and modifier are both set to the current user, loaded as a bos_user record.
        bookmarkrelation.set("ctrlstrategy", "5");//控制策略
        bookmarkrelation.set("creator", BusinessDataServiceHelper.loadSingle(Long.valueOf(UserServiceHelper.getCurrentUserId()), "bos_user"));//创建人
        bookmarkrelation.set("createtime", new Date(System.currentTimeMillis()));//创建时间
        bookmarkrelation.set("modifier", BusinessDataServiceHelper.loadSingle(Long.valueOf(UserServiceHelper.getCurrentUserId()), "bos_user"));//修改人
        bookmarkrelation.set("modifytime", new Date(System.currentTimeMillis()));//修改时间

        // WebOffice模板
        bookmarkrelation.set("yem_webofficemodel", yem_modelid);
        // 分录
        DynamicObjectCollection entryentitys = bookmarkrelation.getDynamicObjectCollection(this.yem_entryentity);
        // Clearing before copying replaces the saved rows wholesale. seq is written 0-based in
        // grid order.
        entryentitys.clear();
        DynamicObjectCollection rows = model.getEntryEntity(this.yem_entryentity);
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);

            DynamicObject entryentity = entryentitys.addNew();
            entryentity.set("seq", i);
            entryentity.set(this.yem_fieldtype, row.get(this.yem_fieldtype));
            entryentity.set(this.yem_dyquery, row.get(this.yem_dyquery));
            entryentity.set(this.yem_dyqueryfieldcn, row.get(this.yem_dyqueryfieldcn));
            entryentity.set(this.yem_dyqueryfield, row.get(this.yem_dyqueryfield));
            entryentity.set(this.yem_fieldchoice, row.get(this.yem_fieldchoice));
            entryentity.set(this.yem_bill, row.get(this.yem_bill));
            entryentity.set(this.yem_billname, row.get(this.yem_billname));
            entryentity.set(this.yem_isentity, row.get(this.yem_isentity));
            entryentity.set(this.yem_entity, row.get(this.yem_entity));
            entryentity.set(this.yem_entityname, row.get(this.yem_entityname));
            entryentity.set(this.yem_field, row.get(this.yem_field));
            entryentity.set(this.yem_fieldname, row.get(this.yem_fieldname));
            entryentity.set(this.yem_bookmark, row.get(this.yem_bookmark));
            entryentity.set(this.yem_parententry, row.get(this.yem_parententry));
            entryentity.set(this.yem_colindex, row.get(this.yem_colindex));
            entryentity.set(this.yem_datatype, row.get(this.yem_datatype));
            entryentity.set(this.yem_precision, row.get(this.yem_precision));
            entryentity.set(this.yem_invoiceseq, row.get(this.yem_invoiceseq));
        }

        // After the first save, the record is reloaded by its id and saved again with masterid set
        // to that same id. An id of 0 or an empty result is reported as a failed save.
        Object[] objs = SaveServiceHelper.save(new DynamicObject[]{bookmarkrelation});
        if (objs != null && objs.length > 0) {
            DynamicObject obj = (DynamicObject) objs[0];
            if (obj.getLong("id") != 0) {
                bookmarkrelation = BusinessDataServiceHelper.loadSingle(obj.getLong("id"), "yem_bookmarkrelation");
                bookmarkrelation.set("masterid", obj.getLong("id"));
                SaveServiceHelper.save(new DynamicObject[]{bookmarkrelation});

                this.getView().showSuccessNotification(ResManager.loadKDString("保存成功！", "TPWebofficeNew_4", "yem-base"));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("保存失败！", "TPWebofficeNew_9", "yem-base"));
            }
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("保存失败！", "TPWebofficeNew_9", "yem-base"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        // The case labels compile because the fields are final Strings initialised with literals,
        // which makes them constant expressions. Turning them into non-constant values would break
        // this switch.
        switch (name) {
            case yem_fieldtype2: // 数据源类型
                // An empty type clears every editor field except yem_datatype2 and hides the
                // source-specific ones. Type "A" clears the query fields and shows field choice.
                // Type "B" clears the field and entity fields and shows the query picker. Column
                // index and precision are cleared in every branch.
                if (newValue == null || "".equals(newValue.toString())) {
                    this.getModel().setValue(this.yem_dyquery2, null);
                    this.getModel().setValue(this.yem_dyqueryfieldcn2, null);
                    this.getModel().setValue(this.yem_dyqueryfield2, null);
                    this.getModel().setValue(this.yem_fieldchoice2, null);
                    this.getModel().setValue(this.yem_field2, null);
                    this.getModel().setValue(this.yem_fieldname2, null);
                    this.getModel().setValue(this.yem_entity2, null);
                    this.getModel().setValue(this.yem_entityname2, null);
                    this.getModel().setValue(this.yem_bill2, null);
                    this.getModel().setValue(this.yem_billname2, null);
                    this.getModel().setValue(this.yem_isentity2, null);
                    this.getModel().setValue(this.yem_parententry2, null);
                    this.getModel().setValue(this.yem_colindex2, null);
                    this.getModel().setValue(this.yem_precision2, null);

                    this.getView().setVisible(Boolean.valueOf(false), new String[]{this.yem_dyquery2});
                    this.getView().setVisible(Boolean.valueOf(false), new String[]{this.yem_dyqueryfieldcn2});
                    this.getView().setVisible(Boolean.valueOf(false), new String[]{this.yem_fieldchoice2});
                    this.getView().setVisible(Boolean.valueOf(false), new String[]{this.yem_parententry2});
                    this.getView().setVisible(Boolean.valueOf(false), new String[]{this.yem_colindex2});
                    this.getView().setVisible(Boolean.valueOf(false), new String[]{this.yem_datatype2});
                    this.getView().setVisible(Boolean.valueOf(false), new String[]{this.yem_precision2});
                } else if ("A".equals(newValue.toString())) {
                    this.getModel().setValue(this.yem_dyquery2, null);
                    this.getModel().setValue(this.yem_dyqueryfieldcn2, null);
                    this.getModel().setValue(this.yem_dyqueryfield2, null);
                    this.getModel().setValue(this.yem_fieldchoice2, null);
                    this.getModel().setValue(this.yem_colindex2, null);
                    this.getModel().setValue(this.yem_precision2, null);

                    this.getView().setVisible(Boolean.valueOf(false), new String[]{this.yem_dyquery2});
                    this.getView().setVisible(Boolean.valueOf(false), new String[]{this.yem_dyqueryfieldcn2});
                    this.getView().setVisible(Boolean.valueOf(true), new String[]{this.yem_fieldchoice2});
                    this.getView().setVisible(Boolean.valueOf(true), new String[]{this.yem_parententry2});
                    this.getView().setVisible(Boolean.valueOf(true), new String[]{this.yem_colindex2});
                    this.getView().setVisible(Boolean.valueOf(true), new String[]{this.yem_datatype2});
                    this.getView().setVisible(Boolean.valueOf(true), new String[]{this.yem_precision2});
                } else if ("B".equals(newValue.toString())) {
                    this.getModel().setValue(this.yem_field2, null);
                    this.getModel().setValue(this.yem_fieldname2, null);
                    this.getModel().setValue(this.yem_entity2, null);
                    this.getModel().setValue(this.yem_entityname2, null);
                    this.getModel().setValue(this.yem_bill2, null);
                    this.getModel().setValue(this.yem_billname2, null);
                    this.getModel().setValue(this.yem_isentity2, null);
                    this.getModel().setValue(this.yem_parententry2, null);
                    this.getModel().setValue(this.yem_colindex2, null);
                    this.getModel().setValue(this.yem_precision2, null);

                    this.getView().setVisible(Boolean.valueOf(true), new String[]{this.yem_dyquery2});
                    this.getView().setVisible(Boolean.valueOf(true), new String[]{this.yem_dyqueryfieldcn2});
                    this.getView().setVisible(Boolean.valueOf(false), new String[]{this.yem_fieldchoice2});
                    this.getView().setVisible(Boolean.valueOf(true), new String[]{this.yem_parententry2});
                    this.getView().setVisible(Boolean.valueOf(true), new String[]{this.yem_colindex2});
                    this.getView().setVisible(Boolean.valueOf(true), new String[]{this.yem_datatype2});
                    this.getView().setVisible(Boolean.valueOf(true), new String[]{this.yem_precision2});
                }

                break;
            case yem_fieldchoice2: //字段选择
                // Choosing a field first resets the bill, entity and field editors, so a cleared
                // choice leaves them empty.
                this.getModel().setValue(this.yem_bill2, "");
                this.getModel().setValue(this.yem_billname2, "");
                this.getModel().setValue(this.yem_isentity2, Boolean.valueOf(false));
                this.getModel().setValue(this.yem_entity2, "");
                this.getModel().setValue(this.yem_entityname2, "");
                this.getModel().setValue(this.yem_field2, "");
                this.getModel().setValue(this.yem_fieldname2, "");

                if (newValue != null && !"".equals(newValue)) {
                    FormShowParameter showParameter = this.getView().getFormShowParameter();
                    Map<String, Object> cusMap = showParameter.getCustomParams();
                    String yem_bill = cusMap.get("yem_bill").toString(); //单据
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType(yem_bill);
                    this.getModel().setValue(this.yem_bill2, yem_bill);
                    this.getModel().setValue(this.yem_billname2, entityType.getDisplayName());
                    String fieldchoice = newValue.toString();

                    // The combo values built in afterBindData decide the branch. A value with a
                    // dot after its first character, such as "e1.qty", is a field; its caption is
                    // found by rebuilding the same entry.field or field value for each filter
                    // column. A value without one, such as "e1", is an entry key and marks the row
                    // as an entity. An unmatched value leaves the caption or entity name "".
                    if (fieldchoice.indexOf(".") > 0) {
                        String yem_fieldname = "";
                        EntityTypeUtil helper = new EntityTypeUtil();
                        List cols = helper.getFilterColumns(entityType, false);
                        Iterator iterator = cols.iterator();
                        // The loop stops at the first column whose rebuilt value matches the
                        // choice.
                        while (iterator.hasNext() && "".equals(yem_fieldname)) {
                            Map column = (Map) iterator.next();
                            String entry = (String) column.get("entryEntity");// 明细Key
                            String fieldName = (String) column.get("fieldName");// 字段Key
                            String fieldCaption = (String) column.get("fieldCaption");// 字段名称

                            String value = fieldName;
                            if (!StringUtils.isEmpty(entry)) {
                                value = entry + "." + fieldName;
                            }
                            if (value.equals(fieldchoice)) {
                                yem_fieldname = fieldCaption;
                            }

                        }
                        this.getModel().setValue(this.yem_field2, fieldchoice);
                        this.getModel().setValue(this.yem_fieldname2, yem_fieldname);
                    } else {
                        String yem_entityname = "";
                        // 获取所有分录实体
                        EntityTypeUtil helper = new EntityTypeUtil();
                        List entityCols = helper.getEntryEntities(entityType);
                        Iterator entityModel = entityCols.iterator();

                        while (entityModel.hasNext() && "".equals(yem_entityname)) {
                            EntryEntityDto indexs = (EntryEntityDto) entityModel.next();

                            String key = indexs.getKey();// 明细实体Key
                            String fieldName = indexs.getName().toString();// 字段名称
                            if (key.equals(fieldchoice)) {
                                yem_entityname = fieldName;
                            }
                        }

                        this.getModel().setValue(this.yem_isentity2, Boolean.valueOf(true));
                        this.getModel().setValue(this.yem_entity2, fieldchoice);
                        this.getModel().setValue(this.yem_entityname2, yem_entityname);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the template and prepares the form once data is bound, but only when a yem_modelid
     * param is given. The template document is the first attachment in the template record's
     * tp_attachmentpanelap panel. Without one, the form shows a message and stops before loading
     * any configuration. The saved relation then replaces the grid, and the isEdit param chooses
     * between configuring and filling straight away.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> cusMap = showParameter.getCustomParams();
        if (cusMap.containsKey("yem_modelid")) {
            long yem_modelid = BigDecimalUtils.toBigDecimal(cusMap.get("yem_modelid").toString()).longValue();
            DynamicObject webofficeassembly = BusinessDataServiceHelper.loadSingle(yem_modelid, "yem_webofficemodel");

            List<Map<String, Object>> list = AttachmentServiceHelper.getAttachments("yem_webofficemodel", webofficeassembly.getLong("id"), "tp_attachmentpanelap");
            String urlcode = null;
            String name = "";
            if (null != list && list.size() > 0) {
                Map map = list.get(0);
                urlcode = map.get("url").toString();
                name = map.get("name").toString();
            } else {
                this.getView().showMessage(ResManager.loadKDString("未维护webOffice模板，请联系管理员！", "TPWebofficeNew_10", "yem-base"));
                return;
            }

            WebOffice webOffice = this.getControl(this.yem_webofficeap);

            // 替换模板文档的访问地址
            urlcode = urlcode.replaceAll("vpn.customer.example/ierp", "erp.customer.example");
            urlcode = urlcode.replaceAll("127.0.0.1", "10.2.146.240");
            webOffice.openAll(urlcode, name);

            String yem_bill = cusMap.get("yem_bill").toString(); //单据
            String yem_billId = cusMap.get("yem_billId").toString();//单据Id
            boolean isEdit = false;
            // isEdit is cast to boolean, so the param must be a Boolean. Absent or null means view
            // mode.
            if (cusMap.containsKey("isEdit")) {
                if (cusMap.get("isEdit") != null)
                    isEdit = (boolean) cusMap.get("isEdit");
            }


            // 查询关联字段并绑定数据
            {
                // 获取关联关系
                QFilter qFilter1 = new QFilter("yem_webofficemodel", "=", yem_modelid);
                // Only the first relation record found for the template is used. Without one, the
                // grid keeps whatever rows it had.
                DynamicObject[] bookmarkrelations = BusinessDataServiceHelper.load("yem_bookmarkrelation", "id", new QFilter[]{qFilter1});// 获取关联字段
                if (bookmarkrelations != null && bookmarkrelations.length > 0) {
                    IDataModel model = this.getModel();
                    DynamicObject bookmarkrelation = bookmarkrelations[0];
                    bookmarkrelation = BusinessDataServiceHelper.loadSingle(bookmarkrelation.getPkValue(), "yem_bookmarkrelation");
                    DynamicObjectCollection entryentitys = bookmarkrelation.getDynamicObjectCollection(this.yem_entryentity);

                    // 清空数据
                    int rowCount = model.getEntryRowCount(this.yem_entryentity);
                    // Rows are deleted from the last index down, so each deletion leaves the
                    // remaining lower indexes valid.
                    for (int i = rowCount - 1; i >= 0; i--) {
                        model.deleteEntryRow(this.yem_entryentity, i);
                    }

                    // 按关联关系填充分录
                    for (int i = 0; i < entryentitys.size(); i++) {
                        DynamicObject entryentity = entryentitys.get(i);
                        int index = model.createNewEntryRow(this.yem_entryentity);
                        model.setValue(this.yem_fieldtype, entryentity.get(this.yem_fieldtype), index);
                        model.setValue(this.yem_dyquery, entryentity.get(this.yem_dyquery), index);
                        model.setValue(this.yem_dyqueryfieldcn, entryentity.get(this.yem_dyqueryfieldcn), index);
                        model.setValue(this.yem_dyqueryfield, entryentity.get(this.yem_dyqueryfield), index);
                        model.setValue(this.yem_fieldchoice, entryentity.get(this.yem_fieldchoice), index);
                        model.setValue(this.yem_bill, entryentity.get(this.yem_bill), index);
                        model.setValue(this.yem_billname, entryentity.get(this.yem_billname), index);
                        model.setValue(this.yem_isentity, entryentity.get(this.yem_isentity), index);
                        model.setValue(this.yem_entity, entryentity.get(this.yem_entity), index);
                        model.setValue(this.yem_entityname, entryentity.get(this.yem_entityname), index);
                        model.setValue(this.yem_field, entryentity.get(this.yem_field), index);
                        model.setValue(this.yem_fieldname, entryentity.get(this.yem_fieldname), index);
                        model.setValue(this.yem_bookmark, entryentity.get(this.yem_bookmark), index);
                        model.setValue(this.yem_parententry, entryentity.get(this.yem_parententry), index);
                        model.setValue(this.yem_colindex, entryentity.get(this.yem_colindex), index);
                        model.setValue(this.yem_datatype, entryentity.get(this.yem_datatype), index);
                        model.setValue(this.yem_precision, entryentity.get(this.yem_precision), index);
                        model.setValue(this.yem_invoiceseq, entryentity.get(this.yem_invoiceseq), index);
                    }
                    this.getView().updateView(this.yem_entryentity);
                }
            }

            // 如果选择编辑，则加载字段选择的下拉项
            if (isEdit) {
                // Combo items come in two groups. First, each entry whose parent is the bill,
                // labelled with its name plus a localized suffix and valued with its key. Then
                // every filter column, valued "entry.field" for entry columns or "field" for
                // header ones. propertyChanged relies on that dot to tell fields from entries.
                ComboEdit comboEdit = this.getControl(this.yem_fieldchoice2);
                List data = new ArrayList();
                // 获取主实体类型
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(yem_bill);
                // 获取所有分录实体
                EntityTypeUtil helper = new EntityTypeUtil();
                List entityCols = helper.getEntryEntities(entityType);
                Iterator entityModel = entityCols.iterator();
                while (entityModel.hasNext()) {
                    EntryEntityDto indexs = (EntryEntityDto) entityModel.next();

                    String key = indexs.getKey();// 明细实体Key
                    String fieldName = indexs.getName().toString();// 字段名称
                    String parentKey = indexs.getParentKey();// 父Key

                    if (parentKey != null && !parentKey.trim().equals("")) {
                        if (parentKey.equals(yem_bill)) {
                            data.add(new ComboItem(new LocaleString(fieldName + ResManager.loadKDString("分录", "TPWebofficeNew_11", "yem-base")), "" + key + ""));
                        }
                    }
                }

                List cols = helper.getFilterColumns(entityType, false);
                Iterator iterator = cols.iterator();
                while (iterator.hasNext()) {
                    Map column = (Map) iterator.next();
                    String entry = (String) column.get("entryEntity");// 明细Key
                    String fieldName = (String) column.get("fieldName");// 字段Key
                    String fieldCaption = (String) column.get("fieldCaption");// 字段名称

                    String value = fieldName;
                    if (!StringUtils.isEmpty(entry)) {
                        value = entry + "." + fieldName;
                    }
                    data.add(new ComboItem(new LocaleString("" + fieldCaption + ""), "" + value + ""));
                }
                comboEdit.setComboItems(data);
                // The parent-entry combo is built from the bookmarks now in the grid.
                this.init_yem_parententry2();
            } else {// 不可编辑
                // View mode hides the configuration UI, collapses the left side of the split
                // container, and fills the document at once from the relation just loaded.
                this.getView().setVisible(Boolean.valueOf(false), new String[]{this.yem_buttonap});
                this.getView().setVisible(Boolean.valueOf(false), new String[]{this.yem_buttonap1});
                this.getView().setVisible(Boolean.valueOf(false), new String[]{this.yem_buttonap2});
                this.getView().setVisible(Boolean.valueOf(false), new String[]{this.yem_entryentity});
                this.getView().setVisible(Boolean.valueOf(false), new String[]{"yem_flexpanelap2"});

                SplitContainer yem_splitcontainerap = this.getControl("yem_splitcontainerap");
                yem_splitcontainerap.changeFlexStatus(SplitDirection.left, true);

                IDataModel model = this.getModel();
                boolean isSuccess = this.verification(model);
                if (isSuccess) {
                    this.setBookmarkData(model, yem_billId, yem_bill);
                }
            }
        }
    }

    /**
     * Checks each row for a source type and for the source that type needs: a field choice for
     * "A", a query column for anything else. Checking stops after the first failing row, whose
     * position is reported 1-based. A row with an empty type also falls into the non-"A" test, so
     * it can raise two notifications. An empty grid passes.
     */
    private boolean verification(IDataModel model) {
        boolean isSuccess = true;

        DynamicObjectCollection entryentitys = model.getEntryEntity(this.yem_entryentity);
        if (entryentitys != null && entryentitys.size() > 0) {
            int size = entryentitys.size();
            for (int i = 0; i < size; i++) {
                if (isSuccess) {
                    DynamicObject entryentity = entryentitys.get(i);
                    String yem_fieldtype = entryentity.getString(this.yem_fieldtype);
                    String yem_dyqueryfield = entryentity.getString(this.yem_dyqueryfield);
                    String entry_yem_fieldchoice = entryentity.getString(this.yem_fieldchoice);
                    String yem_bill = entryentity.getString(this.yem_bill);
                    boolean yem_isentity = entryentity.getBoolean(this.yem_isentity);
                    String yem_entity = entryentity.getString(this.yem_entity);
                    String yem_field = entryentity.getString(this.yem_field);
                    String yem_bookmark = entryentity.getString(this.yem_bookmark);
                    String yem_parententry = entryentity.getString(this.yem_parententry);

                    // 数据源类型
                    if (yem_fieldtype == null || "".equals(yem_fieldtype)) {
                        this.getView().showErrorNotification(ResManager.loadKDString("第", "TPWebofficeNew_12", "yem-base") + (i + 1) + ResManager.loadKDString("行数据源类型不能为空！", "TPWebofficeNew_13", "yem-base"));
                        isSuccess = false;
                    }

                    // 验证实体字段
                    if ("A".equals(yem_fieldtype)) {
                        if (entry_yem_fieldchoice == null || "".equals(entry_yem_fieldchoice)) {
                            this.getView().showErrorNotification(ResManager.loadKDString("第", "TPWebofficeNew_12", "yem-base") + (i + 1) + ResManager.loadKDString("行实体字段选择不能为空！", "TPWebofficeNew_14", "yem-base"));
                            isSuccess = false;
                        }
                    } else {
                        if (yem_dyqueryfield == null || "".equals(yem_dyqueryfield)) {
                            this.getView().showErrorNotification(ResManager.loadKDString("第", "TPWebofficeNew_12", "yem-base") + (i + 1) + ResManager.loadKDString("行动态数据源字段不能为空！", "TPWebofficeNew_15", "yem-base"));
                            isSuccess = false;
                        }
                    }
                }
            }
        }

        return isSuccess;
    }

    @Override
    public void onGetAllBookmarks(WebOfficeBookmarkEvent event) {
        List bookmarks = event.getBookmarks();
        IDataModel model = this.getModel();
        // 清空数据
        int rowCount = model.getEntryRowCount(this.yem_entryentity);
        for (int i = rowCount - 1; i >= 0; i--) {
            model.deleteEntryRow(this.yem_entryentity, i);
        }

        if (bookmarks != null && bookmarks.size() > 0) {
            Map relationMap = new HashMap();
            {// 获取关联关系
                // 获取参数
                FormShowParameter showParameter = this.getView().getFormShowParameter();
                Map<String, Object> cusMap = showParameter.getCustomParams();
                // yem_modelid is required here; toBigDecimal is applied to the raw param object.
                long yem_modelid = BigDecimalUtils.toBigDecimal(cusMap.get("yem_modelid")).longValue();
                QFilter qFilter1 = new QFilter("yem_webofficemodel", "=", yem_modelid);
                DynamicObject[] bookmarkrelations = BusinessDataServiceHelper.load("yem_bookmarkrelation", "id", new QFilter[]{qFilter1});// 获取关联字段
                if (bookmarkrelations != null && bookmarkrelations.length > 0) {
                    DynamicObject bookmarkrelation = bookmarkrelations[0];
                    bookmarkrelation = BusinessDataServiceHelper.loadSingle(bookmarkrelation.getPkValue(), "yem_bookmarkrelation");

                    DynamicObjectCollection entryentitys = bookmarkrelation.getDynamicObjectCollection(this.yem_entryentity);
                    if (entryentitys != null && entryentitys.size() > 0) {
                        for (int i = 0; i < entryentitys.size(); i++) {
                            DynamicObject entryentity = entryentitys.get(i);
                            // When the relation lists a bookmark twice, the later row's settings
                            // win.
                            relationMap.put(entryentity.getString(this.yem_bookmark), entryentity);
                        }
                    }
                }
            }

            int size = bookmarks.size();
            for (int i = 0; i < size; i++) {
                int index = model.createNewEntryRow(this.yem_entryentity);
                String bookmark = bookmarks.get(i).toString();
                model.setValue(this.yem_bookmark, bookmark, index);

                if (relationMap.containsKey(bookmark)) {
                    DynamicObject entryentity = (DynamicObject) relationMap.get(bookmark);
                    model.setValue(this.yem_fieldtype, entryentity.get(this.yem_fieldtype), index);
                    model.setValue(this.yem_dyquery, entryentity.get(this.yem_dyquery), index);
                    model.setValue(this.yem_dyqueryfieldcn, entryentity.get(this.yem_dyqueryfieldcn), index);
                    model.setValue(this.yem_dyqueryfield, entryentity.get(this.yem_dyqueryfield), index);
                    model.setValue(this.yem_fieldchoice, entryentity.get(this.yem_fieldchoice), index);
                    model.setValue(this.yem_bill, entryentity.get(this.yem_bill), index);
                    model.setValue(this.yem_billname, entryentity.get(this.yem_billname), index);
                    model.setValue(this.yem_isentity, entryentity.get(this.yem_isentity), index);
                    model.setValue(this.yem_parententry, entryentity.get(this.yem_parententry), index);
                    model.setValue(this.yem_entity, entryentity.get(this.yem_entity), index);
                    model.setValue(this.yem_entityname, entryentity.get(this.yem_entityname), index);
                    model.setValue(this.yem_field, entryentity.get(this.yem_field), index);
                    model.setValue(this.yem_fieldname, entryentity.get(this.yem_fieldname), index);
                    model.setValue(this.yem_colindex, entryentity.get(this.yem_colindex), index);
                    model.setValue(this.yem_datatype, entryentity.get(this.yem_datatype), index);
                    model.setValue(this.yem_precision, entryentity.get(this.yem_precision), index);
                    model.setValue(this.yem_invoiceseq, entryentity.get(this.yem_invoiceseq), index);
                }
            }

            // The parent-entry combo is refreshed only when bookmarks were returned.
            this.init_yem_parententry2();
        }
    }

    /**
     * Fills the yem_parententry2 combo with every bookmark currently in the grid, in grid order,
     * using the bookmark name as both label and value. Entity rows and field rows both appear, so
     * any bookmark can be chosen as a parent.
     */
    private void init_yem_parententry2() {

        ComboEdit comboEdit = this.getControl(this.yem_parententry2);
        List data = new ArrayList();

        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount(this.yem_entryentity);
        for (int i = 0; i < rowCount; i++) {
            DynamicObject entryRowEntity = this.getModel().getEntryRowEntity(this.yem_entryentity, i);
            String yem_bookmark = entryRowEntity.getString(this.yem_bookmark);
            data.add(new ComboItem(new LocaleString(yem_bookmark), yem_bookmark));
        }
        comboEdit.setComboItems(data);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        if (StringUtils.isNotEmpty(actionId)) {
            if ("dyquerydatasouchoice".equals(actionId)) {
                Map<String, Object> values = (Map<String, Object>) returnData;
                String yem_textfield = "";
                String yem_textfieldcn = "";
                if (values != null) {
                    yem_textfield = values.get("yem_textfield").toString();
                    yem_textfieldcn = values.get("yem_textfieldcn").toString();
                }
                IDataModel model = this.getModel();
                model.setValue(this.yem_dyqueryfieldcn2, yem_textfieldcn);
                model.setValue(this.yem_dyqueryfield2, yem_textfield);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {

    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        int rowIndex = evt.getRow();
        IDataModel model = this.getModel();
        DynamicObject yem_entryentity = model.getEntryRowEntity(this.yem_entryentity, rowIndex);
        if (yem_entryentity != null) {
            String yem_fieldtype = yem_entryentity.getString(this.yem_fieldtype);
            DynamicObject yem_dyquery = yem_entryentity.getDynamicObject(this.yem_dyquery);
            String yem_dyqueryfieldcn = yem_entryentity.getString(this.yem_dyqueryfieldcn);
            String yem_dyqueryfield = yem_entryentity.getString(this.yem_dyqueryfield);
            String yem_fieldchoice = yem_entryentity.getString(this.yem_fieldchoice);
            String yem_field = yem_entryentity.getString(this.yem_field);
            String yem_fieldname = yem_entryentity.getString(this.yem_fieldname);
            String yem_entity = yem_entryentity.getString(this.yem_entity);
            String yem_entityname = yem_entryentity.getString(this.yem_entityname);
            String yem_bill = yem_entryentity.getString(this.yem_bill);
            String yem_billname = yem_entryentity.getString(this.yem_billname);
            boolean yem_isentity = yem_entryentity.getBoolean(this.yem_isentity);
            String yem_parententry = yem_entryentity.getString(this.yem_parententry);
            int yem_colindex = yem_entryentity.getInt(this.yem_colindex);
            String yem_datatype = yem_entryentity.getString(this.yem_datatype);
            int yem_precision = yem_entryentity.getInt(this.yem_precision);

            this.getModel().setValue(this.yem_fieldtype2, yem_fieldtype);
            this.getModel().setValue(this.yem_dyquery2, yem_dyquery);
            this.getModel().setValue(this.yem_dyqueryfieldcn2, yem_dyqueryfieldcn);
            this.getModel().setValue(this.yem_dyqueryfield2, yem_dyqueryfield);
            this.getModel().setValue(this.yem_fieldchoice2, yem_fieldchoice);
            this.getModel().setValue(this.yem_field2, yem_field);
            this.getModel().setValue(this.yem_fieldname2, yem_fieldname);
            this.getModel().setValue(this.yem_entity2, yem_entity);
            this.getModel().setValue(this.yem_entityname2, yem_entityname);
            this.getModel().setValue(this.yem_bill2, yem_bill);
            this.getModel().setValue(this.yem_billname2, yem_billname);
            this.getModel().setValue(this.yem_isentity2, Boolean.valueOf(yem_isentity));
            this.getModel().setValue(this.yem_parententry2, yem_parententry);
            this.getModel().setValue(this.yem_colindex2, Integer.valueOf(yem_colindex));
            this.getModel().setValue(this.yem_datatype2, yem_datatype);
            this.getModel().setValue(this.yem_precision2, Integer.valueOf(yem_precision));

            if ("".equals(yem_fieldtype)) {
                this.getView().setVisible(Boolean.valueOf(false), new String[]{this.yem_dyquery2});
                this.getView().setVisible(Boolean.valueOf(false), new String[]{this.yem_dyqueryfieldcn2});
                this.getView().setVisible(Boolean.valueOf(false), new String[]{this.yem_fieldchoice2});
                this.getView().setVisible(Boolean.valueOf(false), new String[]{this.yem_parententry2});
                this.getView().setVisible(Boolean.valueOf(false), new String[]{this.yem_colindex2});
                this.getView().setVisible(Boolean.valueOf(false), new String[]{this.yem_datatype2});
                this.getView().setVisible(Boolean.valueOf(false), new String[]{this.yem_precision2});
            } else if ("A".equals(yem_fieldtype)) {
                this.getView().setVisible(Boolean.valueOf(false), new String[]{this.yem_dyquery2});
                this.getView().setVisible(Boolean.valueOf(false), new String[]{this.yem_dyqueryfieldcn2});
                this.getView().setVisible(Boolean.valueOf(true), new String[]{this.yem_fieldchoice2});
                this.getView().setVisible(Boolean.valueOf(true), new String[]{this.yem_parententry2});
                this.getView().setVisible(Boolean.valueOf(true), new String[]{this.yem_colindex2});
                this.getView().setVisible(Boolean.valueOf(true), new String[]{this.yem_datatype2});
                this.getView().setVisible(Boolean.valueOf(true), new String[]{this.yem_precision2});
            } else if ("B".equals(yem_fieldtype)) {
                this.getView().setVisible(Boolean.valueOf(true), new String[]{this.yem_dyquery2});
                this.getView().setVisible(Boolean.valueOf(true), new String[]{this.yem_dyqueryfieldcn2});
                this.getView().setVisible(Boolean.valueOf(false), new String[]{this.yem_fieldchoice2});
                this.getView().setVisible(Boolean.valueOf(true), new String[]{this.yem_parententry2});
                this.getView().setVisible(Boolean.valueOf(true), new String[]{this.yem_colindex2});
                this.getView().setVisible(Boolean.valueOf(true), new String[]{this.yem_datatype2});
                this.getView().setVisible(Boolean.valueOf(true), new String[]{this.yem_precision2});
            }

        }
    }

    /**
     * The remaining WebOffice callbacks are left empty, so those events are ignored.
     */
    @Override
    public void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent event) {

    }

    @Override
    public void onGetTextByBookmark(WebOfficeBookmarkValueEvent event) {

    }

    @Override
    public void onIsFieldRevise(WebOfficeIsFieldReviseEvent event) {

    }

    @Override
    public void onSendOpenStatus(WebOfficeOpenStatusEvent event) {

    }

    @Override
    public void onGetDocChangeCheckResult(WebOfficeDocChangeEvent event) {

    }

    @Override
    public void onGetAllCheckBoxes(WebOfficeCheckboxEvent event) {

    }
}
