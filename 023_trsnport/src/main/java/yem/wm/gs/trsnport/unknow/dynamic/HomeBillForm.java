/*
 * When a new form is created, opens eight other forms inside containers of this one, pairing each
 * form id with the key of the container that will hold it. afterCreateNewData builds the pairing,
 * and showForm opens the forms one at a time through the current view.
 */
package yem.wm.gs.trsnport.unknow.dynamic;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

public class HomeBillForm extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        // Keys are form ids and values are container keys, so each form id can be listed only
        // once; because a HashMap is used, the order in which the forms open is not fixed.
        Map<String, String> map = new HashMap<>();
        map.put("yem_ca_tophometotal", "yem_grossflex");
        map.put("yem_ca_tophometfm", "yem_flexpanelap");
        map.put("yem_ca_tophomekfm", "yem_flexpanelap1");
        map.put("yem_ca_centerhometfm", "yem_tfmpie");
        map.put("yem_ca_centerhomekfm", "yem_kfmpie");
        map.put("yem_ca_centerhomebar", "yem_bar");
        map.put("yem_ca_lowhomeneed", "yem_flexpanelap2");
        map.put("yem_ca_lowhomepur", "yem_flexpanelap21");
        showForm(map);
    }

    public void showForm(Map<String, String> map) {
        for (String key : map.keySet()) {
            IFormView view = this.getView();
            // A new parameter is built for each form, since each one carries its own target
            // container and form id.
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setStatus(OperationStatus.EDIT);
            // InContainer together with the target key places the form inside that container of
            // this view rather than in a separate window.
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey(map.get(key));
            showParameter.setSendToClient(true);
            // 指定要打开的BOS标识
            showParameter.setFormId(key);
            view.showForm(showParameter);
        }
    }

}
