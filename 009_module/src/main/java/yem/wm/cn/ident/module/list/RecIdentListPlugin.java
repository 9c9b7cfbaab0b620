/*
 * Handles a list toolbar button that starts re-identification for the selected receipt-type bills
 * and their entries. It gathers bill ids and entry ids from the selected rows, where a header row
 * brings in all of its entries. It then checks three things in order: that all rows share one main
 * org, that every chosen entry still has a positive remaining amount, and that all bills share one
 * counterparty. Only when all checks pass does it open the `yem_cn_record` form as a modal new
 * bill, passing the gathered ids as custom parameters.
 */
package yem.wm.cn.ident.module.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 收款重认定
 */
public class RecIdentListPlugin extends AbstractListPlugin {

    /**
     * Registers on the `tbmain` toolbar so that `itemClick` receives its button clicks.
     */
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // Only the `yem_identification` button is handled; other toolbar items are ignored here.
        if ("yem_identification".equals(itemKey)) {
            // 打开下一个界面
            showForm(this.getView());
        }
    }

    /**
     * 打开新界面
     * @param view 列表界面
     */
    private void showForm(IFormView view) {
        // The entity name comes from the list itself, so the same code serves whichever bill list
        // it is attached to. The name drives every load below and the counterparty field choice.
        BillList list = (BillList) view.getControl("billlistap");
        // 单据类型
        String name = list.getEntityType().getName();
        //被选中的行的集合
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        // With an empty selection nothing is loaded and no form opens.
        if (selectedRows.size() < 1) {
            this.getView().showTipNotification("请选择要执行的数据。");
            return;
        }
        // Rows are deduplicated by main org id. For example, two rows from org A and one from org
        // B give 2 ids, and the action stops.
        List<Long> orgIds = selectedRows.stream().map(ListSelectedRow::getMainOrgId).distinct().collect(Collectors.toList());
        if (orgIds.size() > 1) {
            this.getView().showTipNotification("请选择组织相同的数据进行重认定。");
            return;
        }
        // 单据id集合
        List<Long> billIds = new ArrayList<>();
        // 分录id集合
        List<Long> entryIds = new ArrayList<>();
        // 获取单据id跟分录id
        for (ListSelectedRow selectedRow : selectedRows) {
            // One bill can appear in several selected rows, so `billIds` keeps each bill id only
            // once.
            Long billId = (Long) selectedRow.getPrimaryKeyValue();
            if (!billIds.contains(billId)) {
                billIds.add(billId);
            }
            // An entry-level row adds just its own entry. A header row loads the bill and adds
            // every entry id not already collected. For example, if entry 11 was added earlier and
            // the bill has 11 and 12, only 12 is added.
            if ("entry".equals(selectedRow.getEntryEntityKey())) {
                entryIds.add((Long) selectedRow.getEntryPrimaryKeyValue());
            } else {
                DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(billId, name);
                DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
                List<Long> entryId = entry.stream().filter(x -> !entryIds.contains(x.getLong("id"))).map(x -> x.getLong("id")).collect(Collectors.toList());
                entryIds.addAll(entryId);
            }
        }
        // 供应商或客户
        DynamicObject[] bills = BusinessDataServiceHelper.load(name, "id", new QFilter[]{new QFilter("id", "in", billIds)});
        List<String> message = new ArrayList<>();
        List<Long> suppCusIds = new ArrayList<>();
        for (DynamicObject bill : bills) {
            bill = BusinessDataServiceHelper.loadSingleFromCache(bill.getLong("id"), name);
            String billno = bill.getString("billno");
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            for (DynamicObject row : entry) {
                if (entryIds.contains(row.getLong("id"))) {
                    BigDecimal e_actamt = row.getBigDecimal("e_actamt");
                    BigDecimal yem_recamt = row.getBigDecimal("yem_recamt");
                    BigDecimal yem_returnamt = row.getBigDecimal("yem_returnamt");
                    // The remaining amount is `e_actamt - yem_recamt - yem_returnamt`. For
                    // example, 100 - 60 - 40 = 0 is flagged, because zero counts as nothing left.
                    // A bill number is recorded once, however many of its entries fail.
                    if (e_actamt.subtract(yem_recamt).subtract(yem_returnamt).compareTo(BigDecimal.ZERO) <= 0) {
                        if (!message.contains(billno)) {
                            message.add(billno);
                        }
                    }
                }
            }
            String payKey;
            // Receipt bills (`cas_recbill`) take the counterparty from `payer`; any other entity
            // uses `payee`.
            if ("cas_recbill".equals(name)) {
                payKey = "payer";
            } else {
                payKey = "payee";
            }
            Long payId = bill.getLong(payKey);
            if (!suppCusIds.contains(payId)) {
                suppCusIds.add(payId);
            }
        }
        // The amount check is reported before the counterparty check. All failing bill numbers are
        // joined with 、 into one message.
        if (message.size() > 0) {
            view.showTipNotification(String.format("单据编号为: %s中， 存在剩余重认定金额小于等于0的数据，请检查。", String.join("、", message)));
            return;
        }
        if (suppCusIds.size() > 1) {
            this.getView().showTipNotification("请选择客商相同的数据进行重认定。");
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("billIds", billIds);
        map.put("entryIds", entryIds);
        // Taking the org from the first row is sound because the earlier check ensures there is
        // only one distinct org.
        map.put("orgId", selectedRows.get(0).getMainOrgId());
        map.put("billKey", name);
        map.put("isbegine", false);

        // The target form opens modally in add-new status and receives the map above as its custom
        // parameters.
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId("yem_cn_record");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParams(map);
        view.showForm(showParameter);
    }

}
