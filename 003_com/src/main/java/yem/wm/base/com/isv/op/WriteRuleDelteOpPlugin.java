/*
 * Blocks deleting a write-back rule whose number is still used by an enabled yem_com_wmwrite
 * record, and deletes the yem_com_wmwrite records that share the deleted rules' numbers. The check
 * runs as a validator before the operation and is registered only when app parameter yem_isvcheck
 * is on. The cascade runs after the delete transaction commits and only when yem_isvcreate is on,
 * so each step has its own switch and can run without the other.
 */
package yem.wm.base.com.isv.op;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import yem.base.common.utils.SystemParamUtil;

/**
 * 自定义操作：回写规则删除
 * <br/>注意：
 * <br/>1.注册“校验器”:用以在操作执行前检查数据有效性/完整性/合理性等，如果校验不通过操作不会被执行；
 * <br/>2.删除操作事务提交后，同步删除同编码的外贸回写规则；
 *
 */
public class WriteRuleDelteOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * 注册校验器
     */
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Casting to primitive boolean unboxes the parameter, so a null value throws
        // NullPointerException and no validator is registered.
        boolean isvCheck = (boolean) SystemParamUtil.getAppParam("yem_com", "yem_isvcheck");
        if (isvCheck) {
            e.addValidator(new AbstractValidator() {
                @Override
                public void validate() {
                    for (ExtendedDataEntity extendedData : this.getDataEntities()) {
                        DynamicObject dataEntity = extendedData.getDataEntity();
                        String number = dataEntity.getString("number");

                        // Only id is loaded; one enabled ("1") match is enough to block, and each
                        // entity in the batch issues its own query.
                        DynamicObject wmtranrule = BusinessDataServiceHelper.loadSingle("yem_com_wmwrite", "id",
                                new QFilter[] { new QFilter("number", "=", number), new QFilter("enable", "=", "1") });
                        // The message is attached to this entity alone; the loop still checks the
                        // rest of the batch.
                        if (wmtranrule != null) {
                            this.addMessage(extendedData,
                                    String.format("%s : 本规则由【外贸标准产品】发布,不允许删除", number));
                        }
                    }
                }
            });
        }
    }

    /**
     * 操作事务提交后
     */
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        boolean isvCheck = (boolean) SystemParamUtil.getAppParam("yem_com", "yem_isvcreate");
        if (isvCheck) {
            // Other operation keys routed to this plugin pass through without deleting anything.
            if ("delete".equals(e.getOperationKey())) {
                List<String> rules = Arrays.stream(e.getDataEntities()).map(x -> x.getString("number"))
                        .collect(Collectors.toList());
                // Skips the call so no delete runs with an empty "in" list.
                if (rules.size() > 0) {
                    // Removes every yem_com_wmwrite record whose number is in the list, with no
                    // enable filter; for example, deleting rules A and B removes all records
                    // numbered A or B.
                    DeleteServiceHelper.delete("yem_com_wmwrite",
                            new QFilter[] { new QFilter("number", "in", rules.toArray(new String[0])) });
                }
            }

        }
    }
}
