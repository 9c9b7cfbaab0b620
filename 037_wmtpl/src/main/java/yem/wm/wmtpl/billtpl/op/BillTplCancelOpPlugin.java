/*
 * Cancel operation plugin that uses businessKey, "<plugin class name>.<bill entity name>", for
 * every PluginProxy call to the IBillTplCancelOpService extension. For bizcancel, the cancel
 * reason from the operation option is written onto the bills and saved before the extension's
 * doCancelOp runs, so the extension receives bills that already carry the reason. businessKey is
 * the only state shared between hooks. afterExecuteOperationTransaction reads it without setting
 * it, so it depends on an earlier hook having run.
 */
package yem.wm.wmtpl.billtpl.op;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.extplugin.PluginProxy;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.wm.wmtpl.billtpl.extpoint.IBillTplCancelOpService;

/**
 * 作废操作服务端插件
 * 通过 PluginProxy 调用扩展点 IBillTplCancelOpService：
 * 1.onPreparePropertys()方法，加载扩展点返回的字段。
 * 2.onAddValidators()方法，添加扩展点提供的校验器。
 * 3.afterExecuteOperationTransaction()方法，执行扩展点的业务逻辑。
 */
public class BillTplCancelOpPlugin extends AbstractOperationServicePlugIn {

    // 业务方插件标识
    private String businessKey = null;

    /**
     * businessKey is assigned here as well as in onAddValidators, because this hook runs
     * first.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // The cancel reason field is loaded so that recordCancelReason can set it on the data
        // entities.
        fieldKeys.add("yem_cancelreason");  // 作废原因字段
        // The extension adds keys to this HashSet, which collapses repeats among them before they
        // are appended to the loaded field list.
        Set<String> set = new HashSet<>();
        // Example: for a bill entity named demo_bill, the key is this class's fully qualified name
        // followed by ".demo_bill".
        this.businessKey = String.format("%s.%s", this.getClass().getName(), this.billEntityType.getName());
        PluginProxy<IBillTplCancelOpService> pluginProxy = PluginProxy.create(IBillTplCancelOpService.class, this.businessKey);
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
            // 作废
            case "yem_bizcanceledit":
            // Both operation keys share one branch. A null validator from validCancelOp is
            // skipped, so only real validators are added to the list.
            case "bizcancel":
                PluginProxy<IBillTplCancelOpService> bizcancelPluginProxy =
                        PluginProxy.create(IBillTplCancelOpService.class, this.businessKey);
                bizcancelPluginProxy.callReplace(s -> {
                    AbstractValidator abstractValidator = s.validCancelOp();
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

        switch (operationKey) {
            // Only bizcancel gets the post-transaction work; yem_bizcanceledit, which is accepted
            // during validation, falls to default here.
            case "bizcancel":
                // 记录作废原因
                recordCancelReason(dataEntities);

                // businessKey comes from the earlier hooks and is not recomputed here.
                PluginProxy<IBillTplCancelOpService> bizcancelPluginProxy =
                        PluginProxy.create(IBillTplCancelOpService.class, this.businessKey);
                bizcancelPluginProxy.callReplace(s -> {
                    // 业务职责挂载点
                    s.doCancelOp(dataEntities);
                    return null;
                });
                break;
            default:
                break;
        }
    }

    /**
     * 记录作废原因
     */
    private void recordCancelReason(DynamicObject[] dataEntities) {
        // Nothing is written when the option lacks yem_reason, so the bills keep whatever cancel
        // reason they already had.
        OperateOption option = this.getOption();
        if (option.containsVariable("yem_reason")) {
            String reason = option.getVariableValue("yem_reason");

            List<DynamicObject> saveList = new ArrayList<>();
            // Every entity gets the same reason, and the whole batch is saved in one call; an
            // empty entity array skips the save.
            for (DynamicObject obj : dataEntities) {
                obj.set("yem_cancelreason", reason);
                saveList.add(obj);
            }

            if (!saveList.isEmpty()) {
                SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
            }
        }
    }
}
