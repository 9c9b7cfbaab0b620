/*
 * Operation plugin that loads the customer access bill's fields and attaches
 * CustomerAccessValidator, whose checks run only when the operation key is submit; it does nothing
 * beyond these two hooks.
 */
package yem.wm.cs.trade.bill.customeraccess.opplugin.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

import yem.wm.cs.trade.bill.customeraccess.opplugin.validator.CustomerAccessValidator;
import yem.base.common.utils.DynamicObjectUtil;

public class CustomerAccessSubOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(DynamicObjectUtil.addFieldKey("yem_cs_customeraccess", true));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new CustomerAccessValidator());
    }
}
