/*
 * Embeds six forms into this form's containers once its new data is created. Each map entry pairs
 * a form id with the container key it opens in, and showForm opens them one by one in edit status.
 * The HashMap gives no fixed order in which the forms are requested.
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

public class ProcuanaBillForm extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        //需要加载的界面
        Map<String, String> map = new HashMap<>();
        map.put("yem_ca_purchasetotal","yem_grossflex");
        map.put("yem_ca_exetotal","yem_flexpanelap");
        map.put("yem_ca_purchaseline","yem_tfmpie");
        map.put("yem_ca_userexetop","yem_bar");
        map.put("yem_ca_execupon","yem_flexpanelap2");
        map.put("yem_ca_unexecupon","yem_flexpanelap21");
        showForm(map);
    }

    /*
     *展示表单
     *map 需要展示的表单名称和控件名称
     */
    public void showForm(Map<String, String> map) {
        // Each form gets a fresh FormShowParameter that targets its container in place and is
        // marked to be sent to the client.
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
