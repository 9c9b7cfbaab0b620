/*
 * Audit operation plugin that hands three hooks to ChangeOppluginUtils: field preparation, the
 * start of the transaction and its end. It does so only for bills whose entity name makes
 * ChangeModelHelper.getChangeModel5XBill return true. The plugin keeps no state of its own, and
 * each hook repeats the same entity-name check, so any other bill gets only the base-class
 * behaviour.
 */
package yem.wm.wmtpl.billtpl.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

import yem.wm.base.com.change.business.ChangeModelHelper;
import yem.wm.base.com.change.op.common.ChangeOppluginUtils;

public class BillTplAuditOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // Field preparation passes only the entity name to the utility. The transaction hooks
        // below pass the plugin instance itself.
        if (ChangeModelHelper.getChangeModel5XBill(this.billEntityType.getName())) {
            ChangeOppluginUtils.XBillAuditOpOnPreparePropertys(e, this.billEntityType.getName());
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // 获取操作名称
        String opkey = (String) this.operateMeta.get("key");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        if (ChangeModelHelper.getChangeModel5XBill(this.billEntityType.getName())) {
            ChangeOppluginUtils.XBillAuditOpBeginOperationTransaction(e, this);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        if (ChangeModelHelper.getChangeModel5XBill(this.billEntityType.getName())) {
            ChangeOppluginUtils.XBillAuditOpEndOperationTransaction(e, this);
        }
    }
}
