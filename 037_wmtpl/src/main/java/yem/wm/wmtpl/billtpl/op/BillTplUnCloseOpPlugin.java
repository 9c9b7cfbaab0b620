/*
 * Unclose operation plugin that reaches the IBillTplCloseOpService extension point through
 * PluginProxy with businessKey, "<plugin class name>.<bill entity name>". Because the key holds
 * this class's name, it differs from the key the close plugin builds for the same bill. The
 * extension's field keys are merged into the loaded fields, and validUncloseOp supplies a
 * validator for bizunclose. After that transaction, doUnCloseOp receives the processed bills.
 * afterExecuteOperationTransaction reads businessKey without setting it and relies on an earlier
 * hook having set it.
 */
package yem.wm.wmtpl.billtpl.op;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.extplugin.PluginProxy;

import yem.wm.wmtpl.billtpl.extpoint.IBillTplCloseOpService;

public class BillTplUnCloseOpPlugin extends AbstractOperationServicePlugIn {

    // 业务方插件标识
    private String businessKey = null;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Repeats among the extension's keys collapse in this set before they are appended to the
        // field list.
        Set<String> set = new HashSet<>();
        // businessKey is set here as well, since this runs before onAddValidators.
        this.businessKey = String.format("%s.%s", this.getClass().getName(), this.billEntityType.getName());
        PluginProxy<IBillTplCloseOpService> pluginProxy = PluginProxy.create(IBillTplCloseOpService.class, this.businessKey);
        pluginProxy.callReplace(s -> {
            s.onPreparePropertys(set);
            return null;
        });

        fieldKeys.addAll(set);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        String pluginName = this.getClass().getName();
        String billName = this.billEntityType.getName();
        this.businessKey = String.format("%s.%s", pluginName, billName);

        List<AbstractValidator> validators = e.getValidators();

        // 获取操作名称
        String operateKey = validators.get(0).getOperateKey();
        switch (operateKey) {
            // 反关闭
            case "bizunclose":
                PluginProxy<IBillTplCloseOpService> bizunclosePluginProxy =
                        PluginProxy.create(IBillTplCloseOpService.class, this.businessKey);
                bizunclosePluginProxy.callReplace(s -> {
                    // A null result adds nothing to the list.
                    AbstractValidator abstractValidator = s.validUncloseOp();
                    if (abstractValidator != null) {
                        validators.add(abstractValidator);
                    }
                    return null;
                });

                break;
            default:
                break;
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();

        // Operation keys other than bizunclose fall to default and reach no extension.
        switch (operationKey) {
            case "bizunclose":
                // businessKey here is the value left by the earlier hooks; it is not recomputed.
                PluginProxy<IBillTplCloseOpService> bizunclosePluginProxy =
                        PluginProxy.create(IBillTplCloseOpService.class, this.businessKey);
                bizunclosePluginProxy.callReplace(s -> {
                    // 业务职责挂载点
                    s.doUnCloseOp(dataEntities);
                    return null;
                });
                break;
            default:
                break;
        }
    }
}
