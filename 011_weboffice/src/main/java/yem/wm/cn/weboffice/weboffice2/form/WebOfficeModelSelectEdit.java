/*
 * Lets the user pick a document template for a saved bill and open it in the WebOffice browser
 * form. When the form is created, it reads the bill entity key and id from the custom params and
 * checks that the bill exists. It then loads the audited, enabled templates for that bill entity
 * and their attachments, and adds one entry row per attachment. Both OK buttons take the focused
 * row and merge its file data with values passed through from the opener. They then open a URL
 * built for yem_webofficenew2; yem_btnok also swaps the WebOffice protocol prefix for
 * office-edge-ie:. The label opens the first attachment stored on the plugin record.
 */
package yem.wm.cn.weboffice.weboffice2.form;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.BigDecimalUtils;

/**
 * 模板选择(附带参数过去)
 */
public class WebOfficeModelSelectEdit extends AbstractFormPlugin {

    /**
     * Target form id given to WebOfficeBrowserParam, so the built URL opens this form with the
     * collected params.
     */
    public static final String WebOfficeFormId = "yem_webofficenew2";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> cusMap = showParameter.getCustomParams();
        // Without yem_bill the entry stays empty. When it is present, yem_billId must convert
        // through BigDecimalUtils, and any fraction is dropped by longValue.
        if (cusMap.containsKey("yem_bill")) {
            String yem_bill = cusMap.get("yem_bill").toString();
            long yem_billId = BigDecimalUtils.toBigDecimal(cusMap.get("yem_billId")).longValue();
            QFilter qFilter = new QFilter("id", "=", yem_billId);
            DynamicObject[] objs = BusinessDataServiceHelper.load(yem_bill, "id", new QFilter[]{qFilter});
            // An unsaved bill has no row with that id, so the user is told to save first and no
            // templates are listed.
            if (objs == null || objs.length == 0) {
                this.getView().showMessage(ResManager.loadKDString("请先保存单据！", "WebOfficeModelSelectEdit_0", "yem-base"));
                return;
            }
            //查询已定义好的模板列表
            QFilter qFilter1 = new QFilter("status", "=", "C");
            QFilter qFilter2 = new QFilter("enable", "=", "1");
            QFilter qFilter3 = new QFilter("yem_bill", "=", yem_bill);
            DynamicObject[] webofficemodels = BusinessDataServiceHelper.load("yem_webofficemodel2", "id,number,name", new QFilter[]{qFilter1, qFilter2, qFilter3});
            // With no matching template there are no attachments to look up, and the entry is left
            // empty.
            if (webofficemodels == null || webofficemodels.length <= 0) {
                return;
            }
            //有查询到的模板数据
            //查询模板的附件
            List<String> ids = new ArrayList<>();
            for (DynamicObject webofficemodel : webofficemodels) {
                ids.add(webofficemodel.getString("id"));
            }
            QFilter qFilter4 = new QFilter("finterid", "in", ids);
            // Rows come from attachments, not templates: a template with two attachments appears
            // twice, and a template without one does not appear.
            DynamicObject[] attachments = BusinessDataServiceHelper.load("bos_attachment", "id,fattachmentname,ffileid,finterid", new QFilter[]{qFilter4});
            //有查询到的附件数据
            if (attachments != null && attachments.length > 0) {
                //设置携带的参数值
                IDataModel model = getModel();
                DynamicObjectCollection entryentitys = model.getEntryEntity("yem_entryentity");
                for (DynamicObject attachment : attachments) {
                    // Each new row maps fattachmentname to yem_name, ffileid to yem_path and
                    // finterid to yem_modelid, which is later sent as the template id.
                    DynamicObject entryentity = entryentitys.addNew();
                    entryentity.set("yem_name", attachment.get("fattachmentname"));
                    entryentity.set("yem_path", attachment.get("ffileid"));
                    entryentity.set("yem_modelid", attachment.get("finterid"));
                }
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    public void registerListener(EventObject e) {
        super.registerListener(e);
        // A listener is added only for buttons found on the layout, so the same plugin can serve a
        // layout with either OK button.
        Button btnok = this.getView().getControl("btnok");
        if (null != btnok) {
            this.addClickListeners(new String[]{"btnok"});
        }

        Button yem_btnok = this.getView().getControl("yem_btnok");
        if (null != yem_btnok) {
            this.addClickListeners(new String[]{"yem_btnok"});
        }

        //多行文本，添加链接
        Label label = this.getView().getControl("yem_labelap1");
        label.addClickListener(this);

    }

    public void click(EventObject evt) {
        super.click(evt);
        // The source control's key picks one of three branches; any other key does nothing.
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        IDataModel model = this.getModel();
        if ("btnok".equals(key)) {
            //等于获取点击行
            Map<String, Object> customParams = new HashMap<>();
            // Only the focused row is used; when no row entity comes back, the user sees an error
            // and nothing opens.
            int rowIndex = model.getEntryCurrentRowIndex("yem_entryentity");
            DynamicObject entryentity = model.getEntryRowEntity("yem_entryentity", rowIndex);
            if (entryentity == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择模板！", "WebOfficeModelSelectEdit_1", "yem-base"));
                return;
            }
            String yem_name = entryentity.getString("yem_name");
            String yem_path = entryentity.getString("yem_path");
            String yem_modelid = entryentity.getString("yem_modelid");
            customParams.put("fileName", yem_name);//文件名称
            customParams.put("fileUrl", yem_path);//文件路径
            customParams.put("yem_modelid", yem_modelid);//模板id
            //携带参数
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Map<String, Object> cusMap = showParameter.getCustomParams();
            customParams.put("yem_billId", cusMap.get("yem_billId"));
            customParams.put("yem_bill", cusMap.get("yem_bill"));
            // A missing isEdit counts as false, and the cast needs a Boolean value; false both is
            // passed on and hides the address bar.
            boolean isEdit = (boolean) cusMap.getOrDefault("isEdit", false);
            customParams.put("isEdit", isEdit);//是否允许编辑
            customParams.put("attachmentpanel", cusMap.get("attachmentpanel"));//附件面板标识
            //发票专属
            if (cusMap.containsKey("isInvoice")) {
                customParams.put("isInvoice", cusMap.get("isInvoice"));
                customParams.put("yem_arrorderentry_id", cusMap.get("yem_arrorderentry_id"));
                customParams.put("yem_goodentry_map", cusMap.get("yem_goodentry_map"));
                customParams.put("invoiceNo", cusMap.get("invoiceNo"));//发票号
            }
            WebOfficeBrowserParam webOfficeBrowserParam = new WebOfficeBrowserParam(WebOfficeFormId);
            webOfficeBrowserParam.setParams(customParams);
            webOfficeBrowserParam.setHideAddressBar(!isEdit);//是否允许编辑
            String url = WebOfficeBrowserHelper.buildUrl(webOfficeBrowserParam);
            // The "&kdweb" suffix is appended to whatever URL buildUrl returns.
            this.getView().openUrl(url + "&kdweb");
        } else if ("yem_labelap1".equals(key)) {
            //跳转到提前上传的WebOffice插件附件下载页面
            //查找到插件单据
            QFilter qFilter2 = new QFilter("name", "in", ResManager.loadKDString("webOffice插件", "WebOfficeModelSelectEdit_2", "yem-base"));
            DynamicObject webofficeassembly = BusinessDataServiceHelper.loadSingle("yem_webofficeassembly", "id,name,number", new QFilter[]{qFilter2});
            if (webofficeassembly != null) {
                //读取附件
                List<Map<String, Object>> list = AttachmentServiceHelper.getAttachments("yem_webofficeassembly", webofficeassembly.getLong("id"), "yem_attachmentpanelap");
                if (null != list && list.size() > 0) {
                    Map map = list.get(0);
                    String url = map.get("url").toString();
                    this.getView().openUrl(url);
                } else {
                    // An empty attachment list and a missing record give the same message.
                    this.getView().showMessage(ResManager.loadKDString("未维护webOffice插件，请联系管理员！", "WebOfficeModelSelectEdit_3", "yem-base"));
                }
            } else {
                this.getView().showMessage(ResManager.loadKDString("未维护webOffice插件，请联系管理员！", "WebOfficeModelSelectEdit_3", "yem-base"));
            }
        } else if ("yem_btnok".equals(key)) {
            //直接打开 office-edge-ie:
            //等于获取点击行
            Map<String, Object> customParams = new HashMap<>();
            int rowIndex = model.getEntryCurrentRowIndex("yem_entryentity");
            DynamicObject entryentity = model.getEntryRowEntity("yem_entryentity", rowIndex);
            if (entryentity == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择模板！", "WebOfficeModelSelectEdit_1", "yem-base"));
                return;
            }
            String yem_name = entryentity.getString("yem_name");
            String yem_path = entryentity.getString("yem_path");
            String yem_modelid = entryentity.getString("yem_modelid");
            customParams.put("fileName", yem_name);//文件名称
            customParams.put("fileUrl", yem_path);//文件路径
            customParams.put("yem_modelid", yem_modelid);//模板id
            //携带参数
            FormShowParameter showParameter = this.getView().getFormShowParameter();
            Map<String, Object> cusMap = showParameter.getCustomParams();
            customParams.put("yem_billId", cusMap.get("yem_billId"));
            customParams.put("yem_bill", cusMap.get("yem_bill"));
            boolean isEdit = (boolean) cusMap.getOrDefault("isEdit", false);
            customParams.put("isEdit", isEdit);//是否允许编辑
            customParams.put("attachmentpanel", cusMap.get("attachmentpanel"));//附件面板标识
            //发票专属
            if (cusMap.containsKey("isInvoice")) {
                customParams.put("isInvoice", cusMap.get("isInvoice"));
                customParams.put("yem_arrorderentry_id", cusMap.get("yem_arrorderentry_id"));
                customParams.put("yem_goodentry_map", cusMap.get("yem_goodentry_map"));
                customParams.put("invoiceNo", cusMap.get("invoiceNo"));//发票号
            }
            WebOfficeBrowserParam webOfficeBrowserParam = new WebOfficeBrowserParam(WebOfficeFormId);
            webOfficeBrowserParam.setParams(customParams);
            webOfficeBrowserParam.setHideAddressBar(!isEdit);//是否允许编辑
            String url = WebOfficeBrowserHelper.buildUrl(webOfficeBrowserParam);
            //将WebOffice协议前缀替换为office-edge-ie:
            if (url.contains("WebOffice://|Officectrl.com|")) {
                url = url.replace("WebOffice://|Officectrl.com|", "office-edge-ie:");
            }
            if (url.contains("WebOffice://|Officectrl|")) {
                url = url.replace("WebOffice://|Officectrl|", "office-edge-ie:");
            }
            this.getView().openUrl(url + "&kdweb");
        }
    }

}
