/*
 * Delete operation plugin that passes field preparation and the start and end of the transaction
 * to the matching ChangeOppluginUtils delete methods. It does so for bills whose entity name
 * ChangeModelHelper.getChangeModel5XBill accepts. It holds no state, each hook repeats the same
 * check, and other bills get only the base-class behaviour.
 */
package yem.wm.wmtpl.billtpl.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

import yem.wm.base.com.change.business.ChangeModelHelper;
import yem.wm.base.com.change.op.common.ChangeOppluginUtils;

public class BillTplDeleteOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        if (ChangeModelHelper.getChangeModel5XBill(this.billEntityType.getName())) {
            ChangeOppluginUtils.XBillDeleteOpOnPreparePropertys(e, this.billEntityType.getName());
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // The transaction hooks pass the plugin instance itself, while field preparation passes
        // only the entity name.
        if (ChangeModelHelper.getChangeModel5XBill(this.billEntityType.getName())) {
            ChangeOppluginUtils.XBillDeleteOpBeginOperationTransaction(e, this);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        if (ChangeModelHelper.getChangeModel5XBill(this.billEntityType.getName())) {
            ChangeOppluginUtils.XBillDeleteOpEndOperationTransaction(e, this);
        }
    }
}
