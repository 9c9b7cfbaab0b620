package yem.wm.customs.common.utils;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 动态表单工具
 */
public class DynamicFormUtils {

    /**
     * 以模态方式打开动态表单，数据放在自定义参数 _data 中
     * @param view 当前视图
     * @param formId 动态表单标识
     * @param data 传给动态表单的数据
     * @param plugin 接收关闭回调的插件
     * @param actionId 回调标识
     */
    public static void open(IFormView view, String formId, Map<String, String> data, AbstractFormPlugin plugin, String actionId) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId(formId);
        // The opened form must read its input from the "_data" custom parameter.
        fsp.setCustomParam("_data", data);
        // The plug-in gets the close event with actionId, which tells apart the several dialogs it
        // may open.
        fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
        view.showForm(fsp);
    }
}
