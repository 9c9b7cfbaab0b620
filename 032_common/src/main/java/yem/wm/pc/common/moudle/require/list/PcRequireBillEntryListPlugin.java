/*
 * Handles two toolbar buttons on a requirement-application entry list: a change request and a
 * change-history view. itemClick puts the bill id of the first selected row and the entry ids of
 * all selected rows into one parameter map. For the change button it loads the requirement bill
 * and refuses closed lines, unaudited bills and entries already covered by a pending change bill.
 * It then asks PcRequestTaskUtil to group the entries and opens one new change-bill tab per group
 * through showForm. The history button passes the same map to PcRequestTaskUtil.openPurchaseList.
 */
package yem.wm.pc.common.moudle.require.list;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.StringUtils;
import yem.base.common.utils.YEM;
import yem.wm.pc.common.utils.PcRequestTaskUtil;

public class PcRequireBillEntryListPlugin extends AbstractListPlugin implements Plugin {

    /**
     * Form id of the change bill that showForm opens in add-new status; the duplicate-change query
     * below uses the same entity name as a literal.
     */
    public final static String KEY_CHANGEBILL = "yem_pc_changebill";

    /**
     * The plugin entrance, register the listener
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without subscribing to the "tbmain" toolbar, itemClick would never be called for its
        // buttons.
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        // With nothing selected in the "billlistap" list, neither button does anything, not even a
        // tip.
        if (selectedRows == null || selectedRows.isEmpty()) {
            return;
        }
        String itemKey = evt.getItemKey().toLowerCase();
        // Holds "pkId", the bill id of the first selected row, and "entryIds", every selected
        // row's entry id in selection order; both buttons receive this same map.
        Map<String, Object> map = new HashMap<>(2);
        List<Object> billAndEntryIds = new ArrayList<>();
        for (ListSelectedRow selectedRow : selectedRows) {
            Object primaryKeyValue = selectedRow.getPrimaryKeyValue();
            Object entryPrimaryKeyValue = selectedRow.getEntryPrimaryKeyValue();
            Object id = map.get("pkId");
            // Only the change button rejects rows from different bills; for change history the
            // rows may span bills, but pkId still comes from the first row while entries from all
            // rows are kept.
            if (id != null && !primaryKeyValue.equals(id) && "yem_change".equals(itemKey)) {
                this.getView().showTipNotification(ResManager.loadKDString("只能选择一张单据进行操作！",
                        "PscRequireBillEntryListPlugin_0", "yem-pur", new Object[0]));
                return;
            }
            // A row selected without an entry adds null here, which later loops skip or treat as
            // "whole bill".
            billAndEntryIds.add(entryPrimaryKeyValue);
            if (map.isEmpty()) {
                map.put("pkId", primaryKeyValue);
            }
        }
        map.put("entryIds", billAndEntryIds);
        if (!StringUtils.isEmpty(itemKey)) {
            switch (itemKey) {
                //需求申请变更
                case "yem_change":
                    DynamicObject requirapplybill = BusinessDataServiceHelper.loadSingle(map.get("pkId"),
                            "yem_pc_requirapplybill");
                    DynamicObjectCollection yemPscXqsqWlmx = requirapplybill.getDynamicObjectCollection("yem_pc_xqsq_wlmx");
                    // The closed-line check runs for every selected entry; any closed line ("B")
                    // stops the change here.
                    if (!billAndEntryIds.isEmpty()) {
                        for (DynamicObject pscXqsqWlmx : yemPscXqsqWlmx) {
                            long id = pscXqsqWlmx.getLong("id");
                            for (Object billAndEntryId : billAndEntryIds) {
                                if (billAndEntryId == null) {
                                    continue;
                                }
                                // Converting through the string form lets any numeric key type be
                                // compared with the entry's long id.
                                long entryId = Long.parseLong(String.valueOf(billAndEntryId));
                                if (entryId == id) {
                                    String yemLinestate = pscXqsqWlmx.getString("yem_linestate");
                                    if ("B".equals(yemLinestate)) {
                                        this.getView().showTipNotification("该行已关闭，无法进行变更！");
                                        return;
                                    }
                                }
                            }
                        }
                    }
                    // When no concrete entry was selected (an empty list, or the single null from
                    // a header-only row), the change covers every entry of the bill, so the list
                    // is replaced with all entry primary keys.
                    if (YEM.isEmpty(billAndEntryIds) || (billAndEntryIds.size() == 1 && billAndEntryIds.get(0) == null)) {
                        List<Object> collect = yemPscXqsqWlmx.stream().map(s -> s.getPkValue()).collect(Collectors.toList());
                        billAndEntryIds.clear();
                        billAndEntryIds.addAll(collect);
                    }
                    String status = requirapplybill.getString("billstatus");
                    // Only bills whose billstatus is "C" may be changed; the tip text calls these
                    // audited bills.
                    if (!"C".equals(status)) {
                        this.getView().showTipNotification(ResManager.loadKDString("只能变更已审核单据!",
                                "PscRequireBillEntryListPlugin_1",
                                "yem-pur", new Object[0]));
                        return;
                    }
                    String pkId = String.valueOf(map.get("pkId"));
                    QFilter filter = new QFilter("yem_srcbillid", "=", pkId);
                    // Fetches every change bill that points back to this requirement bill, loading
                    // only its status and the source entry id and purchase code of its change
                    // lines.
                    DynamicObject[] load = BusinessDataServiceHelper.load("yem_pc_changebill",
                            "billstatus,yem_pc_bgdj_bgfl.yem_purchasecode,yem_pc_bgdj_bgfl.yem_srcbillentryid", new QFilter[]{filter});
                    if (load != null) {
                        for (DynamicObject object : load) {
                            String billstatus = object.getString("billstatus");
                            //如果变更单单据状态不是已审核那么数据生效的，进一步判定
                            if (!"C".equals(billstatus)) {
                                DynamicObjectCollection yemPscBgdjBgfl = object.getDynamicObjectCollection("yem_pc_bgdj_bgfl");
                                // Maps each change line's source entry id to its purchase code; if
                                // two lines share an entry id, the first code is kept.
                                Map<String, String> collect = yemPscBgdjBgfl.stream()
                                        .collect(Collectors.toMap(
                                                v -> v.getString("yem_srcbillentryid"),
                                                s -> s.getString("yem_purchasecode"),
                                                (existing, replacement) -> existing
                                        ));
                                Set<String> billEntryIds = collect.keySet();
                                StringBuilder sb = new StringBuilder();
                                for (Object billAndEntryId : billAndEntryIds) {
                                    if (billAndEntryId != null) {
                                        String entryId = billAndEntryId.toString();
                                        if (billEntryIds.contains(entryId)) {
                                            sb.append(collect.get(entryId)).append("、");
                                        }
                                    }
                                }
                                // Drops the trailing separator, e.g. codes "R1-1" and "R1-3" build
                                // "R1-1、R1-3、" and are shown as "R1-1、R1-3".
                                if (sb.length() > 0) {
                                    sb.deleteCharAt(sb.length() - 1);
                                    getView().showTipNotification(
                                            String.format("需求唯一码：%s已经存在变更单，无法进行变更操作！", sb));
                                    return;
                                }
                            }
                        }
                    }
                    //判断循环调用多次
                    Collection<List<Object>> multiplePurUser = PcRequestTaskUtil.isMultiplePurUser(billAndEntryIds, map.get("pkId"));
                    // A null result is treated as failure; otherwise each returned list of entry
                    // ids becomes one change bill.
                    if (multiplePurUser == null) {
                        getView().showTipNotification("发起变更失败，请联系管理员处理！");
                        return;
                    }
                    // "editsource" = "req" goes into every opened form, while "entryIds" is
                    // overwritten with each group before its form is shown.
                    map.put("editsource", "req");
                    for (List<Object> objects : multiplePurUser) {
                        map.put("entryIds", objects);
                        this.showForm(map);
                    }
                    break;
                case "yem_changehistory":
                    // Change history receives the map with pkId and all selected entry ids; none
                    // of the status or closed-line checks apply.
                    PcRequestTaskUtil.openPurchaseList(getView(), map);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Opens the change bill as a new record in a new main tab, passing the map as custom
     * parameters so the new form can read pkId, entryIds and editsource.
     */
    private void showForm(Map<String, Object> map) {
        IFormView view = this.getView();
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId(KEY_CHANGEBILL);
        showParameter.setCustomParams(map);
        view.showForm(showParameter);
    }
}
