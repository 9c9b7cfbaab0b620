/*
 * On the shipssearch operation, this plugin reads the ship name from the form and opens the
 * yem_viewshipping form in a new main tab, passing the name as a custom parameter. The close
 * callback is tagged with the same shipssearch id, and closedCallBack compares against that id
 * once the opened form returns data.
 */
package yem.wm.gs.trsnport.unknow.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TestbillladFrom extends AbstractFormPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (operateKey.equals("shipssearch")){
            IDataModel model = this.getModel();
            String yemShipname = (String) model.getValue("yem_shipname");
            // An empty ship name stops here with an error notification, and no form is opened.
            if (yemShipname.isEmpty()) {
                this.getView().showErrorNotification("船名为空");
                return;
            }

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("yem_viewshipping");
            showParameter.setCustomParam("shipssearch",yemShipname);
            // The action id set here is the string closedCallBack compares against, so both
            // literals must stay in step.
            showParameter.setCloseCallBack(new CloseCallBack(this, "shipssearch"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        Object returnData = closedCallBackEvent.getReturnData();
        // A null return value, for example when the opened form closes without sending data back,
        // ends the callback before the action id is read.
        if (returnData == null) {
            return;

        }else {
            String actionId = closedCallBackEvent.getActionId();
            if (actionId.equals("shipssearch")) {

            }

        }
    }

}
