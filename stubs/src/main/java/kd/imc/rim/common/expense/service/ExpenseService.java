// Stand-in for the host platform: updates the main invoice rows (store entity "rim_invoice").
package kd.imc.rim.common.expense.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.rim.common.invoice.fpzs.ExpenseRelationService;
import stubs.host.Store;

public class ExpenseService {
    /**
     * Sets the given values on the invoices with those serial numbers; with no values, an invoice no
     * longer linked to any bill gets its expense number, bill id and status cleared.
     */
    public void updateInvoiceMain(List<String> serialNos, Map<String, Object> values) {
        for (DynamicObject inv : Store.rows("rim_invoice")) {
            String serialNo = inv.getString("serial_no");
            if (!serialNos.contains(serialNo)) {
                continue;
            }
            DynamicObject row = Store.copy(inv);
            if (values != null) {
                for (Map.Entry<String, Object> e : values.entrySet()) {
                    row.set(e.getKey(), e.getValue());
                }
            } else if (!linked(serialNo)) {
                row.set("expense_num", "");
                row.set("expense_id", "");
                row.set("expense_status", "");
            }
            Store.put(row);
        }
    }

    private static boolean linked(String serialNo) {
        for (DynamicObject r : Store.rows(ExpenseRelationService.ENTITY)) {
            if (serialNo.equals(r.getString("serial_no"))) {
                return true;
            }
        }
        return false;
    }
}
