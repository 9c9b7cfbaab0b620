/*
 * Embeds four forms in this form's containers once its new data is created. Each map entry pairs a
 * form id with the key of the container control it opens in, and showForm opens them one after
 * another in edit status. Because the map is a HashMap, the forms are requested in no fixed order.
 */
package yem.wm.gs.trsnport.unknow.dynamic;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.plugin.Plugin;

public class OperatorHeadDynamic extends AbstractFormPlugin implements Plugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        //需要加载的界面
        Map<String, String> map = new HashMap<>();
        map.put("yem_ca_operatertop","yem_grossflex");
        map.put("yem_ca_unoperatortop","yem_flexpanelap");
        map.put("yem_personneltotalamt","yem_tfmpie");
        map.put("yem_personneldetails","yem_kfmpie");
        showForm(map);
    }

    /**
     * 展示表单
     * map 需要展示的表单名称和控件名称
     */
    public void showForm(Map<String, String> map) {
        // Each entry gets its own FormShowParameter, set to open in place inside the named
        // container and to be sent to the client.
        Set<String> formIds = map.keySet();
        for (String key : formIds) {
            IFormView view = this.getView();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey(map.get(key));
            showParameter.setSendToClient(true);
            showParameter.setFormId(key);
            view.showForm(showParameter);
        }
    }
}
