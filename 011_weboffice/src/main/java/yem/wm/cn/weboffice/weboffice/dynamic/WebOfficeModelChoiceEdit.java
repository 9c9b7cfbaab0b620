/*
 * Lets the user pick a document template for a saved bill and opens it in the WebOffice editor.
 * afterCreateNewData first confirms that the bill named by yem_bill/yem_billId exists. It then
 * loads yem_webofficemodel records with status "C" that match the bill type and the invoice flag,
 * and narrows them by material group, the user's main organisation, the bill's credit templates or
 * the supplier, depending on the parameters. The bos_attachment rows owned by the surviving models
 * become the grid rows. Clicking btnok packs the chosen row and the parent's pass-through
 * parameters into a yem_webofficenew URL and opens it. Clicking yem_labelap1 opens the WebOffice
 * plugin attachment for download.
 */
package yem.wm.cn.weboffice.weboffice.dynamic;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.helper.WebOfficeBrowserHelper;
import kd.bos.mvc.form.helper.WebOfficeBrowserParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import yem.base.common.utils.BigDecimalUtils;

/**
 * 根据自定义表单模型管理的模板类别，进行模板选择
 */
public class WebOfficeModelChoiceEdit extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 供应商 变量
        String supplier = "";
        // 获取父页面传参->查询单据id
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> cusMap = showParameter.getCustomParams();
        boolean issupplier = false;
        if(cusMap.containsKey("yem_bill")){
            String yem_bill = cusMap.get("yem_bill").toString() ;
            long yem_billId = BigDecimalUtils.toBigDecimal(cusMap.get("yem_billId")).longValue();
            // 查询单据是否保存，未保存进行提示
            QFilter qFilter = new QFilter("id", QCP.equals,yem_billId) ;
            // Loading only "id" is enough to show a saved record exists; for an unsaved bill no
            // row matches, so a message is shown and the grid stays empty.
            DynamicObject[] objs = BusinessDataServiceHelper.load(yem_bill, "id", new QFilter[] {qFilter});
            if(objs == null || objs.length == 0){
                this.getView().showMessage(ResManager.loadKDString("请先保存单据！", "WebOfficeModelChoiceEdit_0", "yem-base"));
                return;
            }
            // supplier is kept as a string because it is later compared with each model's supplier
            // primary keys turned into strings.
            if(yem_bill.equals("yem_is_impcontract")&&cusMap.get("supplier")!=null){
                supplier = cusMap.get("supplier").toString();
                issupplier = true ;
            }
            // 单据是否是结算单
            boolean yem_isinvoicepg = false ;
            // Only the key's presence counts, not its value: even isInvoice=false selects the
            // invoice-page templates.
            if(cusMap.containsKey("isInvoice")){
                yem_isinvoicepg = true ;
            }
            // 模板类型
            QFilter qFilter1 = new QFilter("status", QCP.equals, "C") ;
            // The three filters are combined, so a model must match status, bill type and invoice
            // flag together.
            QFilter qFilter2 = new QFilter("yem_bill", QCP.equals, yem_bill) ;
            QFilter qFilter3 = new QFilter("yem_isinvoicepg", QCP.equals, yem_isinvoicepg) ;
            // 查询数据
            DynamicObject[] webofficemodels = BusinessDataServiceHelper.load(
                    "yem_webofficemodel",
                    "id,number,name,yem_supplier,yem_credittemplate,yem_materialcomtable,yem_deporg",
                    new QFilter[]{qFilter1,qFilter2,qFilter3});
            // 信用证模板
            Map credittemplateMap = new HashMap<>();
            // 供应商集合
            Map supplierMap = new HashMap<>();
            // 如果是信用证单据，收集单据上的证明模板
            if("yem_is_creditletter".equals(yem_bill)){
                // For credit letters the bill is loaded in full so its multi-select
                // yem_credittemplate can be read; each row's fbasedataid is the referenced
                // template, stored in credittemplateMap by primary key.
                DynamicObject creditletter = BusinessDataServiceHelper.loadSingle(yem_billId,yem_bill);
                DynamicObjectCollection yem_credittemplates = creditletter.getDynamicObjectCollection("yem_credittemplate");
                if(yem_credittemplates!=null&&yem_credittemplates.size()>0){
                    for(int n=0;n<yem_credittemplates.size();n++){
                        DynamicObject yem_credittemplate = yem_credittemplates.get(n);
                        yem_credittemplate = yem_credittemplate.getDynamicObject("fbasedataid");
                        if(yem_credittemplate!=null) {
                            credittemplateMap.put(yem_credittemplate.getPkValue(), yem_credittemplate);
                        }
                    }
                }
            }
            if(webofficemodels!=null&&webofficemodels.length>0){
                // 获取当前用户ID
                long userId = UserServiceHelper.getCurrentUserId() ;
                // The main organisation is looked up once and then compared with every model's
                // yem_deporg below.
                long userMainOrgId = UserServiceHelper.getUserMainOrgId(userId) ;
                List ids = new ArrayList() ;
                for(int i=0;i<webofficemodels.length;i++){
                    DynamicObject webofficemodel = webofficemodels[i];
                    // 检查是否需要判断物料分组匹配
                    boolean yem_ismaterialcomtableid = cusMap.containsKey("yem_ismaterialcomtableid")?
                            (boolean)cusMap.get("yem_ismaterialcomtableid"):false ;
                    if(yem_ismaterialcomtableid){
                        // 物料ID
                        long yem_materialcomtableid = cusMap.containsKey("yem_materialcomtableid")?
                                BigDecimalUtils.toBigDecimal(cusMap.get("yem_materialcomtableid")).longValue():0 ;
                        // 判断物料
                        DynamicObjectCollection yem_materialcomtable_s = webofficemodel.getDynamicObjectCollection("yem_materialcomtable");
                        // 判断物料分组是否包含（只要包含当前模板就有效）
                        boolean materialGroupHas = false ;
                        // Scans all rows of the model's material-group multi-select; once one
                        // matches, materialGroupHas stays true. For example, model groups [10, 20]
                        // with parameter 20 keep the model, while parameter 30 skips it through
                        // continue.
                        for(int k=0;k<yem_materialcomtable_s.size();k++){
                            DynamicObject yem_materialcomtable = yem_materialcomtable_s.get(k);
                            yem_materialcomtable = yem_materialcomtable.getDynamicObject("fbasedataid");
                            if(yem_materialcomtable!=null&&!materialGroupHas){
                                long yem_materialcomtable_id = yem_materialcomtable.getLong("id");
                                if(yem_materialcomtableid == yem_materialcomtable_id){
                                    materialGroupHas = true ;
                                }
                            }
                        }
                        if(!materialGroupHas){
                            continue;
                        }
                    }
                    // 判断组织
                    if("yem_is_creditletter".equals(yem_bill)){
                        // A credit-letter model survives only if its yem_deporg lists the user's
                        // main org, so a model with no organisations listed is never offered here.
                        DynamicObjectCollection yem_deporgs = webofficemodel.getDynamicObjectCollection("yem_deporg");
                        // 判断组织是否包含当前用户主组织（只要包含当前模板就有效）
                        boolean yem_deporgHas = false ;
                        for(int k=0;k<yem_deporgs.size();k++){
                            DynamicObject yem_deporg = yem_deporgs.get(k);
                            yem_deporg = yem_deporg.getDynamicObject("fbasedataid");
                            if(yem_deporg!=null&&!yem_deporgHas){
                                long yem_deporgid = yem_deporg.getLong("id");
                                if(userMainOrgId == yem_deporgid){
                                    yem_deporgHas = true ;
                                }
                            }
                        }
                        if(!yem_deporgHas){
                            continue;
                        }
                    }
                    if("yem_is_creditletter".equals(yem_bill)){
                        // 只保留单据上列出的证明模板
                        DynamicObject modelCreditTemplate = webofficemodel.getDynamicObject("yem_credittemplate");
                        // A credit-letter model is kept only when its own template is among those
                        // on the bill; a bill with no templates leaves credittemplateMap empty, so
                        // no model is kept.
                        if(modelCreditTemplate!=null&&credittemplateMap.containsKey(modelCreditTemplate.getPkValue())){
                            ids.add(webofficemodel.getString("id"));
                        }
                    }else if(yem_bill.equals("yem_is_impcontract")){
                        DynamicObjectCollection yem_supplier = webofficemodel.getDynamicObjectCollection("yem_supplier");
                        // 如果供应商存在进行判断，不存在则不判断
                        if(yem_supplier.size()>0&&yem_supplier!=null){
                            // 只比较当前模板的供应商
                            supplierMap.clear();
                            for(int n=0;n<yem_supplier.size();n++){
                                DynamicObject yem_supplierobj = yem_supplier.get(n);
                                yem_supplierobj = yem_supplierobj.getDynamicObject("fbasedataid");
                                if(yem_supplierobj!=null) {
                                    supplierMap.put(yem_supplierobj.getPkValue().toString(),yem_supplierobj);
                                }
                            }
                            // 判断供应商模板(供应商不为空且包含)
                            if(supplierMap!=null&&supplierMap.size()>0&&supplierMap.containsKey(supplier)){
                                ids.add(webofficemodel.getString("id"));
                            }
                        }else{
                            ids.add(webofficemodel.getString("id"));
                        }

                    }else{
                        // Bill types other than credit letters and import contracts keep every
                        // model that passed the material-group check.
                        ids.add(webofficemodel.getString("id"));
                    }

                }
                // 查询模板
                QFilter qFilter4 = new QFilter("finterid",QCP.in,ids) ;
                DynamicObject[] attachments = BusinessDataServiceHelper.load(
                        "bos_attachment",
                        "id,fattachmentname,ffileid,finterid",
                        new QFilter[]{qFilter4});
                if(attachments!=null&&attachments.length>0){
                    // 获取目标表单模型
                    IDataModel model = this.getModel();
                    DynamicObjectCollection entryentitys = model.getEntryEntity("yem_entryentity");
                    // 拷贝
                    for(int i=0;i<attachments.length;i++){
                        DynamicObject attachment = attachments[i];
                        // Each row keeps the attachment name, its file id as yem_path, and the
                        // owning model id; btnok later forwards all three.
                        DynamicObject entryentity = entryentitys.addNew() ;
                        // 模板名称
                        entryentity.set("yem_name",attachment.get("fattachmentname"));
                        // 物理路径
                        entryentity.set("yem_path",attachment.get("ffileid"));
                        // 存储模板id
                        entryentity.set("yem_modelid",attachment.get("finterid"));
                    }
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Button btnok = this.getView().getControl("btnok");
        if (null != btnok) {
            this.addClickListeners(new String[] { "btnok" });
        }
        // 添加链接监听
        Label label = this.getView().getControl("yem_labelap1");
        label.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        IDataModel model = this.getModel();
        if("btnok".equals(key)){
            // 存储自定义参数
            Map<String, Object> customParams = new HashMap<>();
            // 当前行
            int rowIndex = model.getEntryCurrentRowIndex("yem_entryentity");
            DynamicObject entryentity = model.getEntryRowEntity("yem_entryentity",rowIndex);
            // 数据验证
            if(entryentity==null){
                // With no current row, the user gets an error notification and no editor is
                // opened.
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择模板！", "WebOfficeModelChoiceEdit_1", "yem-base"));
                return;
            }
            // 获取参数
            String yem_name = entryentity.getString("yem_name");
            String yem_path = entryentity.getString("yem_path");
            String yem_modelid = entryentity.getString("yem_modelid");
            // fileName, fileUrl and yem_modelid carry the chosen template to the yem_webofficenew
            // page.
            customParams.put("fileName",yem_name);
            customParams.put("fileUrl",yem_path) ;
            customParams.put("yem_modelid",yem_modelid) ;
            // 单据值传递
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Map<String, Object> cusMap = showParameter.getCustomParams();
            // These values are copied from the parent's parameters as they are; a key the parent
            // never sent is stored as null.
            customParams.put("yem_billId",cusMap.get("yem_billId")) ;
            customParams.put("yem_bill",cusMap.get("yem_bill")) ;
            customParams.put("isEdit",cusMap.get("isEdit")) ;
            customParams.put("attachmentpanel",cusMap.get("attachmentpanel")) ;
            // 特殊处理
            if(cusMap.containsKey("isInvoice")){
                // The invoice-specific values are forwarded only when the parent sent isInvoice,
                // matching the invoice filter used when the list was built.
                customParams.put("isInvoice",cusMap.get("isInvoice")) ;
                customParams.put("yem_arrorderentry_id",cusMap.get("yem_arrorderentry_id")) ;
                customParams.put("yem_goodentry_map",cusMap.get("yem_goodentry_map")) ;
                customParams.put("invoiceNo",cusMap.get("invoiceNo")) ;
            }
            // 生成跳转url
            WebOfficeBrowserParam webOfficeBrowserParam = new WebOfficeBrowserParam("yem_webofficenew");
            webOfficeBrowserParam.setParams(customParams);
            //显示浏览器的地址栏
            webOfficeBrowserParam.setHideAddressBar(Boolean.FALSE);
            // The helper builds the editor URL from the target form key and the parameters set
            // above; "&kdweb" is then appended to it as an extra query flag.
            String url = WebOfficeBrowserHelper.buildUrl(webOfficeBrowserParam);
            // 打开WebOffice组件编辑界面
            this.getView().openUrl(url+"&kdweb");
        }else if("yem_labelap1".equals(key)){
            // 文件下载
            QFilter qFilter2 = new QFilter("name",QCP.in,ResManager.loadKDString("webOffice插件", "WebOfficeModelChoiceEdit_2", "yem-base")) ;
            DynamicObject webofficeassembly = BusinessDataServiceHelper.loadSingle("yem_webofficeassembly", "id,name,number", new QFilter[] {qFilter2});
            if(webofficeassembly!=null){
                // Only the first attachment in the record's yem_attachmentpanelap panel is used,
                // and its "url" entry is opened for download.
                List<Map<String,Object>> list = AttachmentServiceHelper.getAttachments("yem_webofficeassembly", webofficeassembly.getLong("id"),"yem_attachmentpanelap");
                if(null!=list&&list.size()>0){
                    Map map = list.get(0) ;
                    String url = map.get("url").toString();
                    this.getView().openUrl(url);
                }else{
                    // The same message is shown whether the plugin record has no attachment or the
                    // record itself is missing.
                    this.getView().showMessage(ResManager.loadKDString("未维护webOffice插件，请联系管理员！", "WebOfficeModelChoiceEdit_3", "yem-base"));
                }
            }else{
                this.getView().showMessage(ResManager.loadKDString("未维护webOffice插件，请联系管理员！", "WebOfficeModelChoiceEdit_3", "yem-base"));
            }
        }
    }
}
