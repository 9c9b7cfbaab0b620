/*
 * Reads the updatebefore and printclause custom parameters and passes them to the custom control
 * as a JSON object with keys text1 and text2, so the control can show both texts together.
 */
package yem.wm.cn.weboffice.contemp.dynamic;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

public class DtContrastFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter showParameter = getView().getFormShowParameter();
        Map<String, Object> maps = showParameter.getCustomParams();
        // Both values are cast to String, and a missing parameter becomes null in the JSON.
        String updatebefore = (String) maps.get("updatebefore");
        String printclause = (String) maps.get("printclause");
        CustomControl control = getControl("yem_customcontrolap");
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("text1", updatebefore);
        jsonObject.put("text2", printclause);
        control.setData(jsonObject);
    }
}
