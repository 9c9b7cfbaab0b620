/*
 * Edits one line of text for the opener: yem_text is prefilled from the "text" param when it is
 * not empty, and OK sends back the text and closes.
 */
package yem.wm.cn.weboffice.weboffice2.form;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

import yem.base.common.utils.StringUtils;

/**
 * WebOffice单行文本选择
 */
public class WebOfficeTextEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> cusMap = showParameter.getCustomParams();
        // The cast requires the "text" param to be a String when present.
        String text = (String) cusMap.get("text");
        if (StringUtils.isNotEmpty(text)) {
            this.getModel().setValue("yem_text", text);
        }
    }

    @Override
    public void click(EventObject evt) {
        // Only btnok is registered, so every click reads yem_text without checking its source;
        // empty text keeps the form open with an error.
        String text = (String) this.getModel().getValue("yem_text");
        if (StringUtils.isEmpty(text)) {
            this.getView().showErrorNotification("请填写内容。");
            return;
        }
        this.getView().returnDataToParent(text);
        this.getView().close();
    }
}
