/*
 * Operation plugin for the customer access bill that makes sure each bill has a merchant name or a
 * unified social credit code, then passes both values to six lookup helpers. The framework calls
 * onPreparePropertys to widen the loaded fields, runs the validator added in onAddValidators, and
 * then calls beforeExecuteOperationTransaction. For each bill, all six helpers receive one shared
 * map keyed "name" and "code".
 */
package yem.wm.cs.trade.bill.customeraccess.opplugin.op;

import java.util.HashMap;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.StringUtils;
import yem.wm.cs.trade.qcc.invoke.BusinessInfo;
import yem.wm.cs.trade.qcc.invoke.EnterpriseQuaInfo;
import yem.wm.cs.trade.qcc.invoke.FinanceTax;
import yem.wm.cs.trade.qcc.invoke.JudicialInfo;
import yem.wm.cs.trade.qcc.invoke.ManagementInfo;
import yem.wm.cs.trade.qcc.invoke.PersonInfo;

public class CustomerAccessInvokeOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Anonymous validator: a bill passes when at least one of the two fields is non-empty. For
        // example, an empty name with a filled code passes, while both empty adds the error to
        // that bill only.
        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = getDataEntities();
                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                    String name = dataEntity.getString("yem_merchantstname");
                    String code = dataEntity.getString("yem_societycreditcode");
                    if (StringUtils.isEmpty(name) && StringUtils.isEmpty(code)) {
                        addErrorMessage(extendedDataEntity, "名称或统一社会信用代码必须填写后才能查询");
                    }
                }
            }
        });
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds the field keys returned for yem_cs_customeraccess, so the name and code fields read
        // in the transaction hook are present on the loaded entities.
        e.getFieldKeys().addAll(DynamicObjectUtil.addFieldKey("yem_cs_customeraccess", true));
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dynamicObject : dataEntities) {
            // A null value is read as empty before trim(); the validator only proves one of name or code
            // is non-empty, so the other may still be null.
            String name = Objects.toString(dynamicObject.getString("yem_merchantstname"), "").trim();
            String code = Objects.toString(dynamicObject.getString("yem_societycreditcode"), "").trim();
            // A new map is built for each bill, and the calls below all receive this same instance
            // in the order listed, so a change one helper makes to it is seen by the helpers after
            // it.
            HashMap<String, String> param = new HashMap<>();
            param.put("name", name);
            param.put("code", code);
            BusinessInfo.createBusinessInfo(param);
            FinanceTax.createFinanceTax(param);
            JudicialInfo.createJudicialInfo(param);
            ManagementInfo.createManagementInfo(param);
            PersonInfo.createPersonIfo(param);
            //证照情况
            EnterpriseQuaInfo.createInfo(param);
        }
    }
}
