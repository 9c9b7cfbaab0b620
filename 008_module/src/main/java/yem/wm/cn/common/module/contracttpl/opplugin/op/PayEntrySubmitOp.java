/*
 * Registers the submit validator and makes sure the contract total and the plan's amount and rate
 * fields are loaded for it.
 */
package yem.wm.cn.common.module.contracttpl.opplugin.op;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

import yem.wm.cn.common.module.contracttpl.opplugin.validator.PayEntrySubmitValidator;

public class PayEntrySubmitOp extends AbstractOperationServicePlugIn {
	
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        String key = (String) this.operateMeta.get("key");
        // The validator is added only for the submit operation; other operations using this plugin
        // skip the plan total checks.
        if ("submit".equals(key)) {
            e.addValidator(new PayEntrySubmitValidator());
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Without these keys the validator could not read the totals and rates from the loaded
        // data entities.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("yem_amount"); //合同总额
        fieldKeys.add("yem_rapamt");
        fieldKeys.add("yem_raprate");
    }
}
