/*
 * Adds a submit check to the merchant credit configuration bill. It stops a bill when a
 * configuration in status C already exists for the same business object. onPreparePropertys asks
 * for yem_billtype because the validator reads it from each bill. The validator then queries
 * yem_cr_merchantcrdisp once per bill and records an error on that bill when any row is found.
 */
package yem.wm.cr.trade.common.bill.op;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 客商授信配置提交校验插件
 */
public class MerchantCrDispOp extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        // This keeps yem_billtype among the fields loaded with the bills the operation receives,
        // so validate can read it.
        fieldKeys.add("yem_billtype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // The validator is added for every operation, but it acts only on the submit key.
                // Any other key falls through the switch with no check.
                switch (getOperateKey()) {
                    case "submit":
                        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
                            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                            DynamicObject yem_billtype = dataEntity.getDynamicObject("yem_billtype");
                            // A bill with no business object selected is skipped and passes.
                            if (yem_billtype != null) {
                                Object pkValue = yem_billtype.getPkValue();
                                String billtype = yem_billtype.getString("name");
                                List<QFilter> qFilters = new ArrayList<>();
                                // The business object's primary key is compared with the number
                                // field of yem_billtype on stored configurations. Only stored
                                // bills in status C are counted.
                                qFilters.add((new QFilter("yem_billtype.number", "=", pkValue)));
                                qFilters.add(new QFilter("billstatus", "=", "C"));
                                DynamicObject[] bills = BusinessDataServiceHelper.load("yem_cr_merchantcrdisp", "id", qFilters.toArray(new QFilter[0]));
                                if (bills.length > 0) {
                                    // The error is recorded against this bill only, so the loop
                                    // goes on checking the other bills in the batch.
                                    addErrorMessage(extendedDataEntity, "业务对象" + billtype + "的客商授信配置已存在，不允许重复配置！");
                                }
                            }
                        }
                        break;
                }
            }
        });
    }
}
