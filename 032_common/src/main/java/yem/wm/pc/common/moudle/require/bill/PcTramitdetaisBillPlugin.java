/*
 * Bill plugin for a circulation-detail bill. Once the form is bound, every stored
 * yem_pc_tramitdetais record with the same bill number is marked read ("A"). Toolbar items do
 * three things: open a clarification form modally with the purchase unique code, slide-open the
 * yem_pc_planchat bill for that code, or open a transmit form. When a popup closes, the callback
 * is keyed by its form id. The clarification form refreshes this view, and the transmit form
 * creates one unread record for each returned user.
 */
package yem.wm.pc.common.moudle.require.bill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.YEM;

/**
 * @description 流转明细
 */

public class PcTramitdetaisBillPlugin extends AbstractBillPlugIn implements Plugin {

    /**
     * These constants are both the popup form ids and, through showForm, the close-callback action
     * ids that closedCallBack switches on.
     */
    public static final String CHATDETAILS = "yem_pc_chatdetails";
    public static final String TRANSMITS = "yem_pc_transmit";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The key is lowercased before matching, so the case labels must be written in lowercase.
        String itemKey = evt.getItemKey().toLowerCase();
        IFormView view = getView();
        IDataModel model = getModel();
        String yemPruniqecode = (String) model.getValue("yem_pruniqecode");
        switch (itemKey) {
            case "yem_clearup":
                // The clarification form receives the unique code under the custom param key
                // yemPurchasecode.
                Map<String, Object> map = new HashMap();
                map.put("yemPurchasecode", yemPruniqecode);
                showForm(map, CHATDETAILS);
                break;
            case "yem_clarrecord":
                openViewProxy(yemPruniqecode);
                break;
            case "yem_transmit":
                // The transmit form opens with no custom params; its result comes back through
                // closedCallBack.
                showForm(new HashMap(), TRANSMITS);
                break;
        }
    }


    /**
     * Opens formid as a new, modal form and uses formid itself as the callback action id, so
     * closedCallBack can tell which popup closed.
     */
    private void showForm(Map<String, Object> map, String formid) {
        IFormView view = getView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId(formid);
        CloseCallBack closeCallBack = new CloseCallBack(this, formid);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setCustomParams(map);
        // 弹出窗口
        view.showForm(showParameter);
    }

    private void openViewProxy(String yemPruniqecode) {
        IFormView view = this.getView();
        String pageId = view.getPageId();
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        // Builds a client action "showSlideBill" for yem_pc_planchat, passing this page's id and a
        // one-element billno list that holds the unique code.
        Map<String, Object> actionParam = new HashMap(8);
        actionParam.put("formId", "yem_pc_planchat");
        Map<String, Object> params = new HashMap();
        ArrayList<String> billNo = new ArrayList<>();
        billNo.add(yemPruniqecode);
        params.put("pageId", pageId);
        params.put("billno", billNo);
        actionParam.put("params", params);
        // 打开单据界面
        proxy.addAction("showSlideBill", actionParam);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        // Marks the matching records as read each time data is bound to the form.
        String number = (String) model.getValue("billno");
        //修改状态
        fixStatus(number);

    }

    private void fixStatus(String number) {
        // Loads only the yem_isread field of records whose billno equals number; if none match,
        // the loop and update work on an empty array.
        DynamicObject[] load = BusinessDataServiceHelper.load("yem_pc_tramitdetais",
                "yem_isread", new QFilter[]{new QFilter("billno", "=", number)});
        for (DynamicObject dynamicObject : load) {
            dynamicObject.set("yem_isread", "A");
        }
        // update writes the changed yem_isread values back for all loaded records.
        SaveServiceHelper.update(load);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // 判断回调标识
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Return data is read as a raw Map; transmit records are only created when YEM.isNotEmpty
        // accepts it.
        Map returnData = (Map) e.getReturnData();
        switch (actionId) {
            case CHATDETAILS:
                // After the clarification popup closes, the view is refreshed.
                this.getView().invokeOperation("refresh");
                break;
            case TRANSMITS:
                if (YEM.isNotEmpty(returnData)) {
                    addPsscTramitDetails(returnData);
                }
                break;
        }
    }

    private void addPsscTramitDetails(Map returnData) {
        IFormView view = getView();
        IDataModel model = getModel();
        // yem_tramituser is expected to be a DynamicObjectCollection; each row yields one new
        // record.
        DynamicObjectCollection loads = (DynamicObjectCollection) returnData.get("yem_tramituser");
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // The current user is recorded as the transmitter on every new record.
        DynamicObject currentUser = UserServiceHelper.getCurrentUser(String.valueOf(currentUserId));
        Object yemTramitdesc = returnData.get("yem_tramitdesc");
        for (DynamicObject load : loads) {
            DynamicObject tramitdetais = BusinessDataServiceHelper.newDynamicObject("yem_pc_tramitdetais");
            tramitdetais.set("yem_pruniqecode", model.getValue("yem_pruniqecode"));
            tramitdetais.set("yem_tramituser", currentUser);
            // The receiving user is taken from the property at index 1 of each returned row.
            tramitdetais.set("yem_betramituser", load.getDynamicObject(1));
            tramitdetais.set("yem_tramitmateriel", model.getValue("yem_tramitmateriel"));
            tramitdetais.set("yem_description", yemTramitdesc);
            // New records start unread ("B") with billstatus "A", so the receiver's fixStatus
            // later flips them to "A".
            tramitdetais.set("yem_isread", "B");
            tramitdetais.set("billstatus", "A");
            // Each record is saved separately through the save operation; a failure shows its
            // result, and the loop still goes on to the next user.
            OperationResult result = OperationServiceHelper.executeOperate("save", "yem_pc_tramitdetais",
                    new DynamicObject[]{tramitdetais});
            if (!result.isSuccess()) {
                view.showOperationResult(result);
            }
        }
    }
}
