/*
 * Sets up the submit operation of a record document: it asks for the amount, bill reference, data
 * type and type fields to be loaded. It also registers RecordSubmitValidatorPlugin to check the
 * document before submit.
 */
package yem.wm.cn.ident.module.opplugin.op;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

import yem.wm.cn.ident.module.opplugin.validator.RecordSubmitValidatorPlugin;

public class RecordSubmitOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields added here are loaded on the entities the operation and its validator receive; a
        // field the validator reads but that is missing here would not be available to it.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("yem_recpayamtx");
        fieldKeys.add("yem_recamt");
        fieldKeys.add("yem_canrecamt");
        fieldKeys.add("yem_thisidentamt");
        fieldKeys.add("yem_curramt");
        fieldKeys.add("yem_recpaybillno");
        fieldKeys.add("yem_recpayentryid");
        fieldKeys.add("yem_recpaybillnox");
        fieldKeys.add("yem_recpayentryidx");
        fieldKeys.add("yem_datatype");
        fieldKeys.add("yem_rectypenew");
        fieldKeys.add("yem_paytypenew");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new RecordSubmitValidatorPlugin());
    }

}
