// Stand-in for the host platform: log of invoice expense status changes (store entity "rim_expense_status_log").
package kd.imc.rim.common.invoice.fpzs;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import stubs.host.Store;

public class ExpenseStatusLogService {
    public static final String ENTITY = "rim_expense_status_log";

    /** One log row per invoice and bill. */
    public void insertExpenseFormExpense(String expenseNum, List<String> expenseIds, String billType,
            List<String> serialNos, String operate, int status) {
        for (String expenseId : expenseIds) {
            for (String serialNo : serialNos) {
                DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
                row.set("expense_num", expenseNum);
                row.set("expense_id", expenseId);
                row.set("bill_type", billType);
                row.set("serial_no", serialNo);
                row.set("operate", operate);
                row.set("status", status);
                row.set("createtime", new Date());
                Store.put(row);
            }
        }
    }
}
