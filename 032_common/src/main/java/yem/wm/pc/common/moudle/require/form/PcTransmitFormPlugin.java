/*
 * Checks and returns the input of a modal hand-over dialog. Clicking btnok reads the handler field
 * yem_tramituser and the description yem_tramitdesc. If either is empty, it shows a tip and stops.
 * Otherwise it puts both into the dialog's custom-parameter map, returns that map to the opening
 * view and closes the dialog, and the opener reads the two keys back in its closed callback.
 */
package yem.wm.pc.common.moudle.require.form;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.YEM;

public class PcTransmitFormPlugin extends AbstractFormPlugin implements Plugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click would never fire for btnok.
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        Control c = ((Control) evt.getSource());
        // The key is lower-cased before comparing, so btnok matches in any letter case.
        if ("btnok".equals(c.getKey().toLowerCase())) {
            FormShowParameter parentFormShowParam = view.getFormShowParameter();
            Map<String, Object> customParams = parentFormShowParam.getCustomParams();
            Object yemTramituser = model.getValue("yem_tramituser");
            Object yem_tramitdesc = model.getValue("yem_tramitdesc");

            // The handler is checked first, so when both fields are empty only the handler tip
            // appears and nothing is returned.
            if (YEM.isEmpty(yemTramituser)) {
                this.getView().showTipNotification(ResManager.loadKDString("转交处理人不可以为空！", "PscTransmitFormPlugin_0", "yem-pur", new Object[0]));
                return;
            }

            if (YEM.isEmpty(yem_tramitdesc)) {
                this.getView().showTipNotification(ResManager.loadKDString("转交说明不可以为空！", "PscTransmitFormPlugin_1", "yem-pur", new Object[0]));
                return;
            }
            //回传数据
            customParams.put("yem_tramituser", yemTramituser);
            customParams.put("yem_tramitdesc", yem_tramitdesc);
            // The map is returned before the dialog closes, so the opener's closed callback sees
            // these two entries along with whatever custom parameters it opened the dialog with.
            view.returnDataToParent(customParams);
            view.close();
        }
    }

}
