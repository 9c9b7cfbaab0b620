/*
 * Drives the toolbar of the requirement-application list, which works on one selected entry row at
 * a time. yem_clearup creates a clarification detail record for the row's purchase code and opens
 * yem_pc_chatdetails modally with that code. yem_clarrecord creates the same record if it is
 * missing and slides open yem_pc_planchat for the code. yem_transmit opens the yem_pc_transmit
 * dialog, whose returned handlers each become a hand-over record. The slide form is registered in
 * beforeBindData, and the modal forms use their form id as the action id that closedCallBack
 * switches on.
 */
package yem.wm.pc.common.moudle.require.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.StringUtils;
import yem.base.common.utils.YEM;

/**
 * Description: 需求申请列表
 */
public class PcRequirApplyBillListPlugin extends AbstractListPlugin implements Plugin {

    /**
     * Form id of the clarification detail records; it is also the close-callback action id for the
     * modal opened by yem_clearup and the FBillType stamped on copied attachments.
     */
    public static final String PSSCDETAILS = "yem_pc_chatdetails";
    /**
     * Form id of the hand-over dialog, and the action id that closedCallBack matches in order to
     * save hand-over records.
     */
    public static final String TRANSMITS = "yem_pc_transmit";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Listens on the tbmain toolbar; itemClick then dispatches on the clicked item key.
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // Registers the slide form and its look on the client before data binding, so the later
        // showSlideBill action from openClarfication has a form to open.
        this.setSlideBill(proxy);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // With no selected rows every button does nothing, not even a tip.
        if (null == selectedRows || selectedRows.isEmpty()) {
            return;
        }
        //获取选择数据
        Map<String, Object> map = new HashMap<>();
        // The map is overwritten for each row, so it ends up holding the last selected row's bill
        // id and entry id; all three actions below reject more than one selection, so in practice
        // this is the single selected row.
        for (int i = 0; i < selectedRows.size(); i++) {
            ListSelectedRow selectedRow = selectedRows.get(i);
            //主单据ID
            Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
            map.put("primaryKeyValue", primaryKeyValue);
            //分录ID
            Object entryPrimaryKeyValue = selectedRow.getEntryPrimaryKeyValue();
            map.put("entryPrimaryKeyValue", entryPrimaryKeyValue);
        }
        // Always true after the loop, since a non-empty selection puts both keys even when their
        // values are null.
        if (map.size() > 0) {
            String itemKey = evt.getItemKey().toLowerCase();
            //根据按钮处理
            if (!StringUtils.isEmpty(itemKey)) {
                switch(itemKey) {
                    case "yem_clearup":
                        if (selectedRows.size() > 1) {
                            this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据进行新增澄清！！！", "PscRequirApplyBillListPlugin_0", "yem-pur", new Object[0]));
                            return;
                        }
                        // addDetails saves the detail record first and returns the purchase code,
                        // and that code becomes the modal form's custom parameters.
                        Map<String, Object> objectMap = this.addDetails(map);
                        this.showForm(objectMap, PSSCDETAILS);
                        break;
                    case "yem_clarrecord":
                        if (selectedRows.size() > 1) {
                            this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据进行澄清说明！！！", "PscRequirApplyBillListPlugin_1", "yem-pur", new Object[0]));
                            return;
                        }
                        // openClarfication receives the whole selection, which at this point is
                        // exactly one row.
                        this.openClarfication(selectedRows);
                        break;
                    case "yem_transmit":
                        if (selectedRows.size() > 1) {
                            this.getView().showTipNotification(ResManager.loadKDString("只能选择一条数据进行转交说明！！！", "PscRequirApplyBillListPlugin_2", "yem-pur", new Object[0]));
                            return;
                        }
                        // The dialog gets an empty parameter map; the selected row is read again
                        // from the list when the dialog returns.
                        this.showForm(new HashMap<>(), TRANSMITS);
                        break;
                }
            }
        }

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // The return data is absent when the dialog closes without returning anything, and only a
        // non-empty map leads to saving.
        Map map = (Map) e.getReturnData();
        switch (actionId) {
            case TRANSMITS:
                if (YEM.isNotEmpty(map)) {
                    this.addPsscTramitDetails(map);
                }
            // The clarification modal's return needs no handling, and the TRANSMITS branch, having
            // no break, ends here.
            case PSSCDETAILS:
        }
    }

    /**
     * Creates one yem_pc_tramitdetais record for each handler returned by the dialog, against the
     * entry row selected in the list. It reloads the bill and finds the entry whose id matches the
     * selected entry id. For each handler row it fills in the entry's purchase code, the current
     * user as sender, the handler, the entry's material and the shared description. For example,
     * three chosen handlers on one entry give three records with the same description.
     */
    private void addPsscTramitDetails(Map map) {
        IFormView view = this.getView();
        this.getModel();
        BillList billList = view.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        DynamicObjectCollection yemTramituser = (DynamicObjectCollection) map.get("yem_tramituser");
        long currentUserId = UserServiceHelper.getCurrentUserId();
        DynamicObject currentUser = UserServiceHelper.getCurrentUser(String.valueOf(currentUserId));
        Object yemTramitdesc = map.get("yem_tramitdesc");
        // Only the first selected row is used; the selection is read again from the list here,
        // after the dialog has closed.
        Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
        Object entryPrimaryKeyValue = selectedRows.get(0).getEntryPrimaryKeyValue();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "yem_pc_requirapplybill");
        DynamicObjectCollection billentry = dynamicObject.getDynamicObjectCollection("yem_pc_xqsq_wlmx");
        Iterator iterator = billentry.iterator();

        while (iterator.hasNext()) {
            DynamicObject object = (DynamicObject) iterator.next();
            Object pkValue = object.getPkValue();
            // Entry ids are compared with equals, so the selected row's key must have the same
            // boxed type as the loaded entry's key to match.
            if (pkValue.equals(entryPrimaryKeyValue)) {
                Iterator iterator1 = yemTramituser.iterator();

                while (iterator1.hasNext()) {
                    DynamicObject load = (DynamicObject) iterator1.next();
                    DynamicObject tramitdetais = BusinessDataServiceHelper.newDynamicObject("yem_pc_tramitdetais");
                    tramitdetais.set("yem_pruniqecode", object.getString("yem_purchasecode"));
                    tramitdetais.set("yem_tramituser", currentUser);
                    // The handler is read by position 1 from each row of the returned collection,
                    // not by property name.
                    tramitdetais.set("yem_betramituser", load.getDynamicObject(1));
                    tramitdetais.set("yem_tramitmateriel", object.get("yem_materialmasterid"));
                    tramitdetais.set("yem_description", yemTramitdesc);
                    tramitdetais.set("yem_isread", "B");
                    tramitdetais.set("billstatus", "A");
                    // Each handler's record is saved by its own call to the save operation, and
                    // the returned result is not inspected.
                    OperationServiceHelper.executeOperate("save", "yem_pc_tramitdetais",new DynamicObject[]{tramitdetais});
                }
            }
        }

    }

    /**
     * Opens formid as a modal in add-new status, and uses formid itself as the close-callback
     * action id so closedCallBack can tell the forms apart; map becomes the opened form's custom
     * parameters.
     */
    private void showForm(Map<String,Object> map,String formid) {
        IFormView view = getView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId(formid);
        CloseCallBack closeCallBack = new CloseCallBack(this, formid);
        showParameter.setCloseCallBack(closeCallBack);
        //定义自定义参数
        showParameter.setCustomParams(map);
        view.showForm(showParameter);
    }


    /**
     * 新增澄清
     */
    private Map<String,Object> addDetails(Map<String,Object> map) {
        // Finds the entry matching the bill and entry ids in map and returns its purchase code
        // under yemPurchasecode. Unless detail records with that code already exist, it also saves
        // a new yem_pc_chatdetails record built from the entry and copies the entry's attachments
        // onto it. For example, an entry with code P1 and two attachments yields one detail record
        // and two bos_attachment rows when no P1 record exists, and none when one does.
        DynamicObject purObject = BusinessDataServiceHelper.loadSingle(map.get("primaryKeyValue"), "yem_pc_requirapplybill");
        //采购编码
        String yemPurchasecode = "";
        Map<String, Object> reMap = new HashMap<>();
        DynamicObjectCollection billentry = purObject.getDynamicObjectCollection("yem_pc_xqsq_wlmx");
        Iterator iterator = billentry.iterator();
        while (iterator.hasNext()) {
            DynamicObject dynamicObject = (DynamicObject) iterator.next();
            Object pkValue = dynamicObject.getPkValue();
            if (pkValue.equals(map.get("entryPrimaryKeyValue"))) {
                yemPurchasecode = dynamicObject.getString("yem_purchasecode");
                // The code goes into the returned map before the duplicate check, so the modal
                // receives it even when no new record is saved.
                reMap.put("yemPurchasecode", yemPurchasecode);
                DynamicObject[] load = BusinessDataServiceHelper.load(PSSCDETAILS, "yem_specifics,creator,createtime,yem_materialurl", new QFilter[]{new QFilter("yem_purchasecode", "=", yemPurchasecode)});
                //验证是否有相同的采购编码，子表如果有，则不进行操作
                if (YEM.isNotEmpty(load) || load.length > 0) {
                    // Skips creation when detail records for this purchase code already exist.
                    continue;
                }
                DynamicObject yemReportuser = dynamicObject.getDynamicObject("yem_reportuser");
                DynamicObject creator = purObject.getDynamicObject("creator");
                DynamicObject psscdetails = BusinessDataServiceHelper.newDynamicObject(PSSCDETAILS);
                psscdetails.set("billstatus", "A");
                psscdetails.set("yem_taskid", String.valueOf(map.get("0")));
                psscdetails.set("createtime", purObject.get("createtime"));
                DynamicObject yemMaterialmasterid = dynamicObject.getDynamicObject("yem_materialmasterid");
                // The material's name is preferred for yem_specifics, and the free-text material
                // description is used only when no material is linked.
                if (YEM.isNotEmpty(yemMaterialmasterid)) {
                    psscdetails.set("yem_specifics", yemMaterialmasterid.get("name"));
                } else {
                    psscdetails.set("yem_specifics", dynamicObject.get("yem_materialdesc"));
                }
                //对应的是物料申请人，如果为空，则对应主页的申请人
                psscdetails.set("yem_user", yemReportuser == null ? creator : yemReportuser);
                psscdetails.set("yem_purchasecode", yemPurchasecode);
                psscdetails.set("yem_linkmessage", dynamicObject.getString("yem_materialurl"));
                // The detail record is saved before the attachments are built, so that it carries
                // the id the attachments reference below.
                SaveServiceHelper.save(new DynamicObject[]{psscdetails});
                DynamicObjectCollection attacs = dynamicObject.getDynamicObjectCollection("yem_attachment");
                if (YEM.isNotEmpty(attacs)) {
                    Iterator iterator1 = attacs.iterator();

                    while (iterator1.hasNext()) {
                        DynamicObject attac = (DynamicObject) iterator1.next();
                        DynamicObject fbasedataid = attac.getDynamicObject("fbasedataid");
                        DynamicObject newAtt = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
                        // Each copied attachment gets a freshly generated id as its number.
                        Long attaId = ORM.create().genLongId("bos_attachment");
                        newAtt.set("fnumber", attaId);
                        newAtt.set("FBillType", PSSCDETAILS);
                        // FInterID and finterid both point the attachment at the new detail
                        // record, and FBillType ties it to the detail form; the file is reused
                        // through the original's url rather than copied.
                        newAtt.set("FInterID",psscdetails.getLong("id"));
                        newAtt.set("FModifyTime", fbasedataid.get("modifytime"));
                        newAtt.set("finterid",psscdetails.getPkValue());
                        newAtt.set("fcreatetime", fbasedataid.get("createtime"));
                        newAtt.set("FaliasFileName", fbasedataid.get("name"));
                        newAtt.set("FAttachmentName", fbasedataid.get("name"));
                        newAtt.set("FFileId", fbasedataid.get("url"));
                        newAtt.set("FExtName", fbasedataid.get("type"));
                        newAtt.set("FATTACHMENTSIZE", fbasedataid.get("size"));
                        newAtt.set("FCREATEMEN", fbasedataid.get("creator"));
                        newAtt.set("fattachmentpanel", "attachmentpanel");
                        newAtt.set("fdescription",fbasedataid.get("description"));
                        SaveServiceHelper.save(new DynamicObject[]{newAtt});
                    }
                }
            }
        }
        return reMap;
    }

    /**
     * 查看聊天窗口
     */
    private void openClarfication(ListSelectedRowCollection selectedRows){

        // Makes sure a detail record exists for each selected row's purchase code, then asks the
        // client to slide open yem_pc_planchat with those codes as billno. It repeats the lookup
        // and creation done by addDetails. The difference is that the code is collected before the
        // duplicate check, and the scan over entries stops at the first match either way.
        IFormView view = this.getView();

        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        Map<String, Object> actionParam = new HashMap(8);

        actionParam.put("formId", "yem_pc_planchat");

        Map<String, Object> params = new HashMap();


        ArrayList<String> billNo = new ArrayList<>();
        for (int i = 0; i < selectedRows.size(); i++) {
            //主单据ID
            Object billId = selectedRows.get(i).getPrimaryKeyValue();
            //分录ID
            Object entryPrimaryKeyValue = selectedRows.get(i).getEntryPrimaryKeyValue();
            DynamicObject purObject = BusinessDataServiceHelper.loadSingle(billId, "yem_pc_requirapplybill");
            //采购编码
            String yemPurchasecode = "";
            Map<String, Object> reMap = new HashMap<>();
            DynamicObjectCollection billentry = purObject.getDynamicObjectCollection("yem_pc_xqsq_wlmx");
            Iterator iterator = billentry.iterator();
            while (iterator.hasNext()) {
                DynamicObject dynamicObject = (DynamicObject) iterator.next();
                Object pkValue = dynamicObject.getPkValue();
                if (pkValue.equals(entryPrimaryKeyValue)) {
                    yemPurchasecode = dynamicObject.getString("yem_purchasecode");
                    // Because the code is collected before the duplicate check, an entry whose
                    // record already exists still appears in billno.
                    billNo.add(yemPurchasecode);
                    DynamicObject[] load = BusinessDataServiceHelper.load(PSSCDETAILS, "yem_specifics,creator,createtime,yem_materialurl", new QFilter[]{new QFilter("yem_purchasecode", "=", yemPurchasecode)});
                    //验证是否有相同的采购编码，子表如果有，则不进行操作
                    if (YEM.isNotEmpty(load) || load.length > 0) {
                        // An existing record ends the entry scan for this row without creating
                        // anything, and the slide still opens.
                        break;
                    }
                    DynamicObject yemReportuser = dynamicObject.getDynamicObject("yem_reportuser");
                    DynamicObject creator = purObject.getDynamicObject("creator");
                    DynamicObject psscdetails = BusinessDataServiceHelper.newDynamicObject(PSSCDETAILS);
                    psscdetails.set("billstatus", "A");
                    psscdetails.set("createtime", purObject.get("createtime"));
                    DynamicObject yemMaterialmasterid = dynamicObject.getDynamicObject("yem_materialmasterid");
                    if (YEM.isNotEmpty(yemMaterialmasterid)) {
                        psscdetails.set("yem_specifics", yemMaterialmasterid.get("name"));
                    } else {
                        psscdetails.set("yem_specifics", dynamicObject.get("yem_materialdesc"));
                    }
                    //对应的是物料申请人，如果为空，则对应主页的申请人
                    psscdetails.set("yem_user", yemReportuser == null ? creator : yemReportuser);
                    psscdetails.set("yem_purchasecode", yemPurchasecode);
                    psscdetails.set("yem_linkmessage", dynamicObject.getString("yem_materialurl"));
                    SaveServiceHelper.save(new DynamicObject[]{psscdetails});
                    DynamicObjectCollection attacs = dynamicObject.getDynamicObjectCollection("yem_attachment");
                    if (YEM.isNotEmpty(attacs)) {
                        Iterator iterator1 = attacs.iterator();
                        while (iterator1.hasNext()) {
                            DynamicObject attac = (DynamicObject) iterator1.next();
                            DynamicObject fbasedataid = attac.getDynamicObject("fbasedataid");
                            DynamicObject newAtt = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
                            Long attaId = ORM.create().genLongId("bos_attachment");
                            newAtt.set("fnumber", attaId);
                            newAtt.set("FBillType", PSSCDETAILS);
                            newAtt.set("FInterID",psscdetails.getLong("id"));
                            newAtt.set("FModifyTime", fbasedataid.get("modifytime"));
                            newAtt.set("finterid",psscdetails.getPkValue());
                            newAtt.set("fcreatetime", fbasedataid.get("createtime"));
                            newAtt.set("FaliasFileName", fbasedataid.get("name"));
                            newAtt.set("FAttachmentName", fbasedataid.get("name"));
                            newAtt.set("FFileId", fbasedataid.get("url"));
                            newAtt.set("FExtName", fbasedataid.get("type"));
                            newAtt.set("FATTACHMENTSIZE", fbasedataid.get("size"));
                            newAtt.set("FCREATEMEN", fbasedataid.get("creator"));
                            newAtt.set("fattachmentpanel", "attachmentpanel");
                            newAtt.set("fdescription",fbasedataid.get("description"));
                            SaveServiceHelper.save(new DynamicObject[]{newAtt});
                        }
                    }
                    // Entry ids are unique within the bill, so scanning stops once the selected
                    // entry has been handled.
                    break;
                }
            }
        }
        //侧滑单据参数
        params.put("billno",billNo);
        actionParam.put("params", params);
        // This only queues a client action; it relies on setSlideBill having registered
        // yem_pc_planchat earlier. params carries the list of purchase codes as billno, which
        // holds a single code for the one selected row.
        proxy.addAction("showSlideBill", actionParam);
    }

    /**
     * Builds the setSlideBillFormId action: a right-hand slide panel for yem_pc_planchat placed 82
     * from the top, with its height reduced by the same 82px so it fits below that offset, plus
     * rounded corners and a shadow.
     */
    private void setSlideBill(IClientViewProxy proxy) {
        Map<String, Object> map = new HashMap(1);
        map.put("direction", "right");
        map.put("formId", "yem_pc_planchat");
        map.put("visualStyle", "newDesign");
        Map<String, Object> offset = new HashMap();
        offset.put("top", 82);
        map.put("offsetInAllDC", offset);
        Map<String, Object> style = new HashMap();
        style.put("borderRadius", "2px");
        style.put("boxShadow", "0px 9px 24px 6px rgb(0 0 0 / 10%)");
        style.put("height", "calc(100% - 82px)");
        map.put("style", style);
        proxy.addAction("setSlideBillFormId", map);
    }

}
