/*
 * Prepares the contract-term submit by loading the clause content field with the bills and
 * registering ContractTermsSubmitValidator on the operation.
 */
package yem.wm.cn.weboffice.contemp.opplugin.op;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

import yem.wm.cn.weboffice.contemp.opplugin.validator.ContractTermsSubmitValidator;

/**
 * 合同条款
 * 提交
 **/
public class ContractTermsSubmitPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Adding the key makes the operation load this field, so validators can read it.
        fieldKeys.add("yem_clacontchina");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ContractTermsSubmitValidator());
    }
}
