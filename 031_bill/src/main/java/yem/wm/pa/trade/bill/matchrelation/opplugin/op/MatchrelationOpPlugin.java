/*
 * Operation plugin for the match-relation bill: before the operation runs it widens the set of
 * loaded properties, then registers IsInventoryAvailableValidator, which only acts on delete.
 */
package yem.wm.pa.trade.bill.matchrelation.opplugin.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

import yem.base.common.utils.DynamicObjectUtil;
import yem.wm.pa.trade.bill.matchrelation.opplugin.op.validators.IsInventoryAvailableValidator;

/**
 * @Description: 冲销单操作插件
 */
public class MatchrelationOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds the keys that DynamicObjectUtil.addFieldKey returns for this bill's entity type;
        // the fields the validator reads must be among the loaded properties.
        e.getFieldKeys().addAll(DynamicObjectUtil.addFieldKey(billEntityType.getName(), true));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Validators run before the operation transaction, and a fatal error from this one stops
        // the operation for that entity.
        e.addValidator(new IsInventoryAvailableValidator());
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        e.getOperationKey();
        e.getDataEntities();
    }


}
