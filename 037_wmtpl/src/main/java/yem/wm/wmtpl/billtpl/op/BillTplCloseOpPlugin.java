/*
 * Close operation plugin that routes three hooks to the IBillTplCloseOpService extension through
 * PluginProxy, keyed by businessKey, "<plugin class name>.<bill entity name>". The extension's
 * field keys are merged into the loaded fields. Its validCloseOp validator is added when the
 * operation is bizclose, and after a bizclose transaction its doCloseOp receives the processed
 * bills. businessKey is the only state shared between hooks, and afterExecuteOperationTransaction
 * relies on an earlier hook having set it.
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

/**
 * 关闭操作服务端插件
 * 通过 PluginProxy 调用扩展点 IBillTplCloseOpService：
 * 1.onPreparePropertys()方法，加载扩展点返回的字段。
 * 2.onAddValidators()方法，添加扩展点提供的校验器。
 * 3.afterExecuteOperationTransaction()方法，执行扩展点的业务逻辑。
 */
public class BillTplCloseOpPlugin extends AbstractOperationServicePlugIn {

    // 业务方插件标识
    private String businessKey = null;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // Keys the extension puts in this set are appended after the existing field keys; repeats
        // within the set collapse first.
        Set<String> set = new HashSet<>();
        // businessKey is also set here, since this hook runs before onAddValidators.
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
            case "bizclose":
                PluginProxy<IBillTplCloseOpService> bizclosePluginProxy =
                        PluginProxy.create(IBillTplCloseOpService.class, this.businessKey);
                bizclosePluginProxy.callReplace(s -> {
                    // A null result means the extension has no validator to add, and nothing is
                    // appended.
                    AbstractValidator abstractValidator = s.validCloseOp();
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

        // Operations other than bizclose fall to default and reach no extension.
        switch (operationKey) {
            case "bizclose":
                // This uses the businessKey left by the earlier hooks rather than recomputing it.
                PluginProxy<IBillTplCloseOpService> bizclosePluginProxy =
                        PluginProxy.create(IBillTplCloseOpService.class, this.businessKey);
                bizclosePluginProxy.callReplace(s -> {
                    // 业务职责挂载点
                    s.doCloseOp(dataEntities);
                    return null;
                });
                break;
            default:
                break;
        }
    }
}
