/*
 * Opens the WebOffice editing or preview form, either as a browser page or as a form inside the
 * current view. The caller's whole WebOfficeParam travels as one JSON string under the custom
 * parameter yem_param. Its flags choose which form opens and how it is shown.
 */
package yem.wm.cn.weboffice.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.helper.WebOfficeBrowserHelper;
import kd.bos.mvc.form.helper.WebOfficeBrowserParam;

import yem.wm.cn.weboffice.weboffice2.common.WebOfficeParam;

public class WebOfficeShowHelper {

    private static final Log log = LogFactory.getLog(WebOfficeShowHelper.class);

    /**
     * 打开模板编辑器：以浏览器地址或表单方式展示
     *
     * @param plugin         当前表单插件
     * @param webOfficeParam 打开参数
     */
    public static void showEditForm(AbstractFormPlugin plugin, WebOfficeParam webOfficeParam) {
        log.info("WebOffice的打开参数为：{}", webOfficeParam);
        IFormView view = plugin.getView();

        Map<String, Object> customParams = new HashMap<>();
        customParams.put("yem_param", webOfficeParam.toJSONString());
        // isEdit picks the editor form and anything else gets the preview form; the same key also
        // serves as the close callback's action id below.
        String formKey = webOfficeParam.isEdit() ? "yem_webofficenew2" : "yem_webofficepreview2";
        if(!webOfficeParam.isShowForm()){
            WebOfficeBrowserParam webOfficeBrowserParam = new WebOfficeBrowserParam(formKey);
            webOfficeBrowserParam.setParams(customParams);
            // The address bar stays visible only in edit mode, and "&kdweb" is appended to the
            // built URL before the view opens it.
            webOfficeBrowserParam.setHideAddressBar(!webOfficeParam.isEdit());
            String url = WebOfficeBrowserHelper.buildUrl(webOfficeBrowserParam)+"&kdweb";
            view.openUrl(url);
            log.info("WebOffice的地址为：{}", url);
        }else{
            FormShowParameter showParameter = new FormShowParameter();
            // The parameter carries the show type as a numeric code, which ShowType.forValue turns
            // into the platform enum.
            showParameter.getOpenStyle().setShowType(ShowType.forValue(webOfficeParam.getFormShowType()));
            showParameter.setFormId(formKey);
            showParameter.setCustomParams(customParams);
            // When the form closes, the plugin's close callback fires with formKey as its action
            // id, so the plugin can tell an editor close from a preview close.
            CloseCallBack callBack = new CloseCallBack(plugin, formKey);
            showParameter.setCloseCallBack(callBack);
            view.showForm(showParameter);
        }
    }
}
