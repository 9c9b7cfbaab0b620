// Stand-in for the host platform: invoice-cloud collector service "save" (imc/rim/FpzsService), links collected invoices to a bill.
package kd.imc.rim.common.invoice.fpzs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import stubs.host.Store;

public class FpzsService {
    /**
     * param: billNo, billId, entityId, status, invoiceData [{serialNo}] (the XHUpdateInvoiceStatusParam as a map).
     * Every invoice (store entity "rim_invoice", by serial_no) must exist and not be used by another bill; then each
     * gets expense_num/expense_id/expense_status and a link row in "rim_expense_relation". Answers {errcode, description}:
     * "0000" when all were linked, else nothing is changed.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> save(Map<String, Object> param) {
        String billId = String.valueOf(param.get("billId"));
        List<DynamicObject> invoices = new ArrayList<>();
        Object data = param.get("invoiceData");
        for (Object o : data instanceof List ? (List<Object>) data : new ArrayList<>()) {
            String serialNo = String.valueOf(((Map<String, Object>) o).get("serialNo"));
            DynamicObject inv = find(serialNo);
            if (inv == null) {
                return answer("1001", "发票不存在：" + serialNo);
            }
            String usedBy = inv.getString("expense_id");
            if (usedBy != null && !usedBy.isEmpty() && !usedBy.equals(billId)) {
                return answer("1002", "发票已被其他单据使用：" + serialNo);
            }
            invoices.add(inv);
        }
        for (DynamicObject inv : invoices) {
            inv.set("expense_num", param.get("billNo"));
            inv.set("expense_id", billId);
            inv.set("expense_status", param.get("status"));
            Store.put(inv);
            if (!linked(inv.getString("serial_no"), billId)) {
                DynamicObject rel = new DynamicObject(EntityMetadataCache.getDataEntityType(ExpenseRelationService.ENTITY));
                rel.set("serial_no", inv.getString("serial_no"));
                rel.set("expense_id", billId);
                rel.set("expense_num", param.get("billNo"));
                rel.set("bill_type", param.get("entityId"));
                Store.put(rel);
            }
        }
        return answer("0000", "成功");
    }

    private static DynamicObject find(String serialNo) {
        for (DynamicObject inv : Store.rows("rim_invoice")) {
            if (serialNo.equals(inv.getString("serial_no"))) {
                return inv;
            }
        }
        return null;
    }

    private static boolean linked(String serialNo, String billId) {
        for (DynamicObject r : Store.rows(ExpenseRelationService.ENTITY)) {
            if (serialNo.equals(r.getString("serial_no")) && billId.equals(r.getString("expense_id"))) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, Object> answer(String errcode, String description) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("errcode", errcode);
        m.put("description", description);
        return m;
    }
}
