/*
 * On "afterShowSlideBill" it reads pkId from the event params and loads the yem_pc_reqpooltpl
 * record with that id. It follows that record's yem_srcbillid to the source yem_pc_requirapplybill
 * record. That bill is then embedded in the "yem_flexpanelap" panel with yem_billtype set to
 * "yem_pc_reqapprovelog".
 */
package yem.wm.pc.common.moudle.require.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.portal.util.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.YEM;

public class PcReqApproveLogFormPlugin extends AbstractFormPlugin implements Plugin {

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String eventArgs = e.getEventArgs();
        //展开
        if (YEM.isNotEmpty(eventArgs) && "afterShowSlideBill".equals(e.getKey())) {
            Map<String, Object> evtParamsMap = SerializationUtils.fromJsonString(eventArgs, Map.class);
            Map<String, Object> params = (Map<String, Object>) evtParamsMap.get("params");
            // pkId must be a String holding a long, because it is cast and then parsed;
            // yem_srcbillid is parsed the same way.
            String pkId = (String) params.get("pkId");
            DynamicObject yemPscReqpooltpl = BusinessDataServiceHelper.loadSingle(Long.parseLong(pkId), "yem_pc_reqpooltpl");
            String yemSrcbillid = yemPscReqpooltpl.getString("yem_srcbillid");
            DynamicObject pscRequirapplybill = BusinessDataServiceHelper.loadSingle(Long.parseLong(yemSrcbillid), "yem_pc_requirapplybill");
            Map<String, Object> map = new HashMap<>(16);
            map.put("yem_billtype", "yem_pc_reqapprovelog");
            // The id comes from the loaded bill, and the map's yem_billtype travels to the opened
            // bill as a custom parameter.
            showForm(pscRequirapplybill.getLong("id"), map);
        }

    }

    private void showForm(Long id, Map<String, Object> map) {
        IFormView view = this.getView();
        BillShowParameter showParameter = new BillShowParameter();
        // The bill opens in ADDNEW status inside "yem_flexpanelap", with setPkId naming the loaded
        // bill.
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("yem_flexpanelap");
        showParameter.setFormId("yem_pc_requirapplybill");
        showParameter.setPkId(id);
        showParameter.setCustomParams(map);
        view.showForm(showParameter);
    }

}
