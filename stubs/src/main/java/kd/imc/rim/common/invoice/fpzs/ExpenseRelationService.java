// Stand-in for the host platform: links between invoices and expense bills (store entity "rim_expense_relation").
package kd.imc.rim.common.invoice.fpzs;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import stubs.host.Store;

public class ExpenseRelationService {
    public static final String ENTITY = "rim_expense_relation";

    /** Removes the links of the given invoices (serial_no) to the given bills (expense_id); returns how many. */
    public int deleteBySerialNoAndExpenseId(List<String> serialNos, List<String> expenseIds) {
        int n = 0;
        for (DynamicObject r : Store.rows(ENTITY)) {
            if (serialNos.contains(r.getString("serial_no")) && expenseIds.contains(r.getString("expense_id"))) {
                Store.delete(ENTITY, r.getPkValue());
                n++;
            }
        }
        return n;
    }
}
