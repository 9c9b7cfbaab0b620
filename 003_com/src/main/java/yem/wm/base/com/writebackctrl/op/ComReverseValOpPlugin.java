/*
 * Operation service plugin that loads every field of the bill for the operation and registers
 * ComReverseValidator to check it.
 */
package yem.wm.base.com.writebackctrl.op;

import java.util.Set;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.sdk.plugin.Plugin;

public class ComReverseValOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Every field key of the bill type is added, so the operation loads the bill with all of
        // its fields.
        Set<String> allFields = this.billEntityType.getAllFields().keySet();
        e.getFieldKeys().addAll(allFields);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new ComReverseValidator());
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

}
