/*
 * Gathers the settings a weboffice page needs before it opens, then hands them on as JSON via
 * toJSONString. Every constructor first reads the app's system parameters through initSysParam,
 * which picks the viewer and how the form is shown. The full constructor then fills in the bill
 * context and, for a positive model id, loads the model bill, its template attachment and the page
 * to open. The getters and setters let callers adjust any value after construction, and fastjson
 * serialises the object through those getters.
 */
package yem.wm.cn.weboffice.weboffice2.common;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.Serializable;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.control.util.AttachmentParamUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.SystemParamUtil;

/**
 * @className: WebOfficeParam
 * @description: weboffice参数
 */
public class WebOfficeParam implements Serializable {

    /**
     * Set in initSysParam and never both true there: viewType "1" sets yemOfficeView, and any
     * other value sets defaultView.
     */
    private boolean defaultView;//默认附件面板
    private boolean yemOfficeView;//本地libreoffice控件
    private String yemOfficeAddr;//服务器地址
    private String yemOfficeAppId;//应用编码
    private String yemOfficeAppSecret;//密钥
    private Long modelId;
    private Long billId;
    private String billKey;
    private boolean edit;
    private String pageId;
    private String fileName;
    private String fileId;
    private String saveAttachPanelKey;
    /**
     * Holds a ShowType value, either MainNewTabPage or NewWindow, chosen in initSysParam.
     */
    private int formShowType;
    private boolean showForm;
    private String showFormKey;

    /**
     * Only the system parameters are read; model, bill, file and showFormKey stay null until set.
     */
    public WebOfficeParam(){
        initSysParam();
    }

    /**
     * Stores the bill context as given; modelId is unboxed for the comparison below, so it must
     * not be null.
     */
    public WebOfficeParam(Long modelId, String billKey, Long billId, String pageId, boolean isEdit) {
        initSysParam();
        this.modelId = modelId;
        this.billKey = billKey;
        this.billId = billId;
        this.edit = isEdit;
        this.pageId = pageId;

        // Zero or a negative id skips the model lookup, so fileName, fileId, saveAttachPanelKey
        // and showFormKey stay null.
        if(modelId>0){
            //model 信息
            DynamicObject modelBill = BusinessDataServiceHelper
                    .loadSingle(modelId, WebOfficeConstant.KEY_FORM_WEBOFFICEMODEL);
            //附件
            //附件面板标识；fattachmentpanel  = yem_attachmentpanelap
            QFilter qFilter = new QFilter("finterid", "=", modelBill.getString("id"));
            qFilter.and("fbilltype", "=", WebOfficeConstant.KEY_FORM_WEBOFFICEMODEL);
            qFilter.and("fattachmentpanel", "=", "yem_attachmentpanelap");

            // loadSingle yields at most one attachment, so only one file is taken as the template;
            // with no match the null check below leaves fileName and fileId unset.
            DynamicObject attachment = BusinessDataServiceHelper.loadSingle("bos_attachment"
                    , "id,fattachmentname,ffileid,finterid", qFilter.toArray());

            if (null != attachment) {
                this.fileName = attachment.getString("fattachmentname");
                this.fileId = attachment.getString("ffileid");
            }

            //附件回写配置
            this.saveAttachPanelKey = modelBill.getString("yem_saveattachpanelkey");

            //显示页面:查看或编辑
            this.showFormKey = isEdit ? WebOfficeConstant.KEY_FORM_WEBOFFICE : WebOfficeConstant.KEY_FORM_WEBOFFICE_PREVIEW;
        }

    }

    /**
     * Reads the app group's parameters and decides viewer and display. Example: yem_officeviewtype
     * "1" gives yemOfficeView, showForm and MainNewTabPage. Otherwise the attachment edit type
     * decides: "21" gives showForm and MainNewTabPage, while "11" gives NewWindow with showForm
     * left false.
     */
    private void initSysParam(){
        Map<String, Object> appParams = SystemParamUtil.getAppParams(WebOfficeConstant.KEY_APP_NUMBER);
        // A missing view type counts as "0", which takes the default branch.
        String viewType = (String) appParams.getOrDefault("yem_officeviewtype", "0");
        this.yemOfficeAddr = (String) appParams.get("yem_officeaddr");
        this.yemOfficeAppId = (String) appParams.get("yem_officeappid");
        this.yemOfficeAppSecret = (String) appParams.get("yem_officeappsecret");

        if("1".equals(viewType)){
            //自定义
            this.yemOfficeView = true;
            this.showForm = true;
            this.formShowType = ShowType.MainNewTabPage.getValue();
        }else{
            //默认
            this.defaultView = true;
            String editType = AttachmentParamUtil.getEditType();
            switch (editType) {
                case "11":
                case "12":
                    this.formShowType = ShowType.NewWindow.getValue();
                    break;
                case "21":
                case "22":
                    this.showForm = true;
                    this.formShowType = ShowType.MainNewTabPage.getValue();
                    break;
                // Edit types other than 11, 12, 21 and 22 fall back to a new window, the same as
                // 11 and 12.
                default:
                    this.formShowType = ShowType.NewWindow.getValue();
            }

        }

    }

    /**
     * Writes every getter-backed property, nulls included: null strings become "", null Long ids
     * become 0 and null booleans false, in indented output.
     */
    public String toJSONString() {
        SerializerFeature[] serializerFeatures={
                SerializerFeature.WriteMapNullValue, //是否显示空值
                SerializerFeature.WriteNullStringAsEmpty, //String类型是否用空字符串代替
                SerializerFeature.WriteNullNumberAsZero, //数值类型是否用0代替
                SerializerFeature.WriteNullBooleanAsFalse, //boolean类型显示false
                SerializerFeature.PrettyFormat};
        return JSONObject.toJSONString(this,serializerFeatures);
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public boolean isDefaultView() {
        return defaultView;
    }

    public void setDefaultView(boolean defaultView) {
        this.defaultView = defaultView;
    }

    public boolean isYemOfficeView() {
        return yemOfficeView;
    }

    public void setYemOfficeView(boolean yemOfficeView) {
        this.yemOfficeView = yemOfficeView;
    }

    public String getYemOfficeAddr() {
        return yemOfficeAddr;
    }

    public void setYemOfficeAddr(String yemOfficeAddr) {
        this.yemOfficeAddr = yemOfficeAddr;
    }

    public String getYemOfficeAppId() {
        return yemOfficeAppId;
    }

    public void setYemOfficeAppId(String yemOfficeAppId) {
        this.yemOfficeAppId = yemOfficeAppId;
    }

    public String getYemOfficeAppSecret() {
        return yemOfficeAppSecret;
    }

    public void setYemOfficeAppSecret(String yemOfficeAppSecret) {
        this.yemOfficeAppSecret = yemOfficeAppSecret;
    }

    public Long getModelId() {
        return modelId;
    }

    public void setModelId(Long modelId) {
        this.modelId = modelId;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillKey() {
        return billKey;
    }

    public void setBillKey(String billKey) {
        this.billKey = billKey;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSaveAttachPanelKey() {
        return saveAttachPanelKey;
    }

    public void setSaveAttachPanelKey(String saveAttachPanelKey) {
        this.saveAttachPanelKey = saveAttachPanelKey;
    }

    public int getFormShowType() {
        return formShowType;
    }

    public void setFormShowType(int formShowType) {
        this.formShowType = formShowType;
    }

    public boolean isShowForm() {
        return showForm;
    }

    public void setShowForm(boolean showForm) {
        this.showForm = showForm;
    }

    public String getShowFormKey() {
        return showFormKey;
    }

    public void setShowFormKey(String showFormKey) {
        this.showFormKey = showFormKey;
    }
}
