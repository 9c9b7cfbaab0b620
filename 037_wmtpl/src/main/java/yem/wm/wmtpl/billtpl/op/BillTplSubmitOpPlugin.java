/*
 * Submit operation plugin that hands field preparation, validator setup and the start and end of
 * the transaction to ChangeOppluginUtils. It does so for bills whose entity name
 * ChangeModelHelper.getChangeModel5XBill accepts. Each hook repeats the check, so other bills get
 * only the base-class behaviour.
 */
package yem.wm.wmtpl.billtpl.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

import yem.wm.base.com.change.business.ChangeModelHelper;
import yem.wm.base.com.change.op.common.ChangeOppluginUtils;

public class BillTplSubmitOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        if (ChangeModelHelper.getChangeModel5XBill(this.billEntityType.getName())) {
            ChangeOppluginUtils.XBillSubmitOpOnPreparePropertys(e, this.billEntityType.getName());
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // 获取操作名称
        String opkey = (String) this.operateMeta.get("key");

        if (ChangeModelHelper.getChangeModel5XBill(this.billEntityType.getName())) {
            ChangeOppluginUtils.XBillOpOnAddValidators(e, this.billEntityType, opkey);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        if (ChangeModelHelper.getChangeModel5XBill(this.billEntityType.getName()) ) {
            // The transaction hooks pass the plugin instance, while the earlier hooks pass only
            // the entity name or entity type.
            ChangeOppluginUtils.XBillSubmitOpBeginOperationTransaction(e, this);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        if (ChangeModelHelper.getChangeModel5XBill(this.billEntityType.getName())) {
            ChangeOppluginUtils.XBillSubmitOpEndOperationTransaction(e, this);
        }
    }
}
