/*
 * Delete operation plugin for fee request bills. It adds the yem_jsgl_fysj_fpxx entry to the
 * fields loaded for the operation and registers PursaleFeeRequestDeleteValidator, which reads that
 * entry to decide whether deletion is allowed.
 */
package yem.wm.sm.bill.pursalefeerequest.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

import yem.wm.sm.bill.pursalefeerequest.validator.PursaleFeeRequestDeleteValidator;

/**
 * 费用请款单 删除前校验
 */
public class PursaleFeeRequestDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        // Loading this entry key lets the validator see the bill's invoice rows when it checks
        // them.
        e.getFieldKeys().add("yem_jsgl_fysj_fpxx");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PursaleFeeRequestDeleteValidator());
    }
}
