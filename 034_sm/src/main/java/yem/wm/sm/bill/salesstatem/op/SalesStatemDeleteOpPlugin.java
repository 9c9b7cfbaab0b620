/*
 * Hooks the delete operation: it asks for the finality flag and the outbound-info entry to be
 * loaded, then registers SalesStatemValidator, which reads both.
 */
package yem.wm.sm.bill.salesstatem.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

import yem.wm.sm.bill.salesstatem.validate.SalesStatemValidator;

/**
 * 删除时校验
 */
public class SalesStatemDeleteOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
    	// These keys must match the fields the validator reads, or it sees them unloaded.
    	e.getFieldKeys().add("yem_isfinalsett");
    	e.getFieldKeys().add("yem_sm_salesse_ckxx");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new SalesStatemValidator());
    }
}
