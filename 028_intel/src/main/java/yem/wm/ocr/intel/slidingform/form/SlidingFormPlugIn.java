/*
 * Hosts an OCR data bill inside a sliding panel. A client custom event opens the bill in a
 * container on this form. Closing this form tells the client to close the slide. The event's
 * params map is passed unchanged to the inner bill as a custom parameter.
 */
package yem.wm.ocr.intel.slidingform.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

import yem.base.common.utils.YEM;

public class SlidingFormPlugIn extends AbstractFormPlugin {

    @Override
    public void customEvent(CustomEventArgs e) {

        String evtParams = e.getEventArgs();
        if (null != evtParams && "afterShowSlideBill".equals(e.getKey())) {
            // The event arguments are JSON whose params entry must be a map; it may carry a
            // voicedataid naming an existing bill.
            Map<String, Object> evtParamsMap = (Map<String, Object>) SerializationUtils.fromJsonString(evtParams, Map.class);

            Map<String, Object> params = (Map<String, Object>) evtParamsMap.get("params");

            IFormView view = this.getView();

            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("yem_ocr_voicedata");

            if (params.containsKey("voicedataid")) {
                Object voicedataid = params.get("voicedataid");
                if(YEM.isNotEmpty(voicedataid)){
                    showParameter.setPkId(voicedataid);
                }
            }

            showParameter.getOpenStyle().setTargetKey("yem_flexpanelap");
            showParameter.setCustomParam("params", params);
            // Edit mode is used only when a non-empty voicedataid set a primary key; otherwise the
            // bill opens blank for a new record.
            showParameter.setStatus(showParameter.getPkId() != null ? OperationStatus.EDIT : OperationStatus.ADDNEW);
            // Closing the inner bill calls back here under the yem_voicedata action id.
            showParameter.setCloseCallBack(new CloseCallBack(this, "yem_voicedata"));
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            view.showForm(showParameter);
        }
    }


    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        String actionId = e.getActionId();
        if ("yem_voicedata".equals(actionId)) {


        }
    }

    /**
     * 关闭前触发事件
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        IDataModel model = this.getModel();
        IFormView view = this.getView();

        FormShowParameter fsp = view.getFormShowParameter();
        Map<String, Object> customParams = fsp.getCustomParams();

        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, Object> closeParams = new HashMap<String, Object>();
        closeParams.put("formId", "yem_ocr_slidingform");
        closeParams.put("close", true);//回传

        // Queues a client-side showSlideBill action that names this form and sets close, so the
        // client closes the slide along with this form.
        proxy.addAction("showSlideBill", closeParams);
    }
}
