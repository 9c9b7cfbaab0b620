/*
 * Undoes the audit plugin's write-back on unaudit. Each unaudited bill is reloaded. In the bill
 * referenced by xgl_internalpricing, the transaction row whose xgl_ldywddid equals this bill's id
 * is removed, and that bill is then saved.
 */
package yem.wm.kj.trade.bill.ldyw.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

public class LinkedBusinessUnAuditOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        if("unaudit".equals(e.getOperationKey())) {
            if(null!=e.getDataEntities()) {
                DynamicObject[] bills = e.getDataEntities();
                for (DynamicObject bill : bills) {
                    // Reloading by key and entity type gives the full bill, including its
                    // xgl_internalpricing reference.
                    bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(),bill.getDynamicObjectType().getName());
                    black_xgl_internalpricing(bill);
                }
            }
        }
    }

    public void black_xgl_internalpricing(DynamicObject bill) {
        DynamicObject xgl_internalpricing =  bill.getDynamicObject("xgl_internalpricing");
        if(null!=xgl_internalpricing) {
            xgl_internalpricing = BusinessDataServiceHelper.loadSingle(xgl_internalpricing.getPkValue(),xgl_internalpricing.getDynamicObjectType().getName());
            DynamicObjectCollection xgl_transactionentry_s =
                    xgl_internalpricing.getDynamicObjectCollection("xgl_transactionentry");
            // -1 means no match. The scan runs to the end, so when several rows carry this id only
            // the last is removed: matches at 1 and 4 remove index 4.
            int index =-1;
            if(null!=xgl_transactionentry_s&&xgl_transactionentry_s.size()>0) {
                for(int i=0;i<xgl_transactionentry_s.size();i++) {
                    DynamicObject xgl_transactionentry=xgl_transactionentry_s.get(i);
                    long xgl_ldywddid =xgl_transactionentry.getLong("xgl_ldywddid");
                    if(xgl_ldywddid == bill.getLong("id")) {
                        index=i;
                    }
                }
            }
            // Removal waits until the scan ends, so indexes do not shift during the loop; with no
            // match the entry is unchanged.
            if(index>=0) { xgl_transactionentry_s.remove(index); }

            // The referenced bill is saved even when no row was removed.
            SaveServiceHelper.save(new DynamicObject[] {xgl_internalpricing});
        }
    }
}
