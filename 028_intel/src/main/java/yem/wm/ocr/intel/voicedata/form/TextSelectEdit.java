/*
 * A popup for free text that starts out filled with the caller's yem_actualvalue and, on OK,
 * returns the entered yem_text string to the parent before closing.
 */
package yem.wm.ocr.intel.voicedata.form;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

import yem.base.common.utils.StringUtils;

/**
 * @Description: 语音单据-选择框（文本）
 **/
public class TextSelectEdit extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> cusMap = showParameter.getCustomParams();
        //实际录入数据
        String text = (String) cusMap.get("yem_actualvalue");
        // An empty or missing prefill leaves the field at its default value.
        if(StringUtils.isNotEmpty(text)){
            this.getModel().setValue("yem_text",text);
        }
    }

    @Override
    public void click(EventObject evt) {
        String text = (String) this.getModel().getValue("yem_text");
        // Empty text keeps the popup open with a notification instead of returning.
        if(StringUtils.isEmpty(text)){
            this.getView().showErrorNotification("请填写内容。");
        }else{
            this.getView().returnDataToParent(text);
            this.getView().close();
        }
    }
}
