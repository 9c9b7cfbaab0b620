/*
 * Stops unauditing a purchase-group bill while any of its matching-entry rows still has a
 * purchase-sales match relation. validate calls isMatchValidator for each bill, but only when the
 * operation key is "unaudit". isMatchValidator looks up the matching config by the bill's entity
 * type name. It returns without a message when there is no config, no group, or a group number
 * other than "CG". Otherwise it queries match relations row by row and adds one error that lists
 * the matched rows.
 */
package yem.wm.pa.shmjs.purSalmatch.op.validators;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.YEM;
import yem.wm.pa.shmjs.utils.MatchInventoryUtils;

/**
 * @ FileName : UnAuditValidatorPlugin
 * @ Description: 反审核时，如果采销匹配关系表有数据，则不允许反审核
 **/
public class UnAuditValidatorPlugin extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String operateKey = getOperateKey();
            if ("unaudit".equals(operateKey)) {
                isMatchValidator(dataEntity);
            }
        }
    }

    /**
     * 是否反审存在采销匹配关系
     */
    private void isMatchValidator(ExtendedDataEntity dataEntity) {
        DynamicObject data = dataEntity.getDataEntity();
        String billTypeName = data.getDataEntityType().getName();
        // The config is looked up per bill by entity type name rather than once by entityKey as in
        // the submit validator.
        DynamicObject matchBillConfig = MatchInventoryUtils.getMatchBillConfig(billTypeName);
        // 仅校验存在采销匹配配置的单据
        if (YEM.isNotEmpty(matchBillConfig)) {
            DynamicObject group = matchBillConfig.getDynamicObject("group");
            // A config without a group leaves the bill unchecked.
            if(group == null)return;
            //采购支持反审核校验
            if ("CG".equals(group.getString("number"))) {
                // The bill is reloaded by primary key, so the entry rows and their ids come from
                // the stored bill rather than from the data entity held by the operation.
                data = BusinessDataServiceHelper.loadSingle(data.getPkValue(), billTypeName);
                DynamicObjectCollection entry = data.getDynamicObjectCollection(matchBillConfig.getString("yem_matchentry"));
                List<String> index = new ArrayList<>();
                for (DynamicObject entity : entry) {
                    // The first argument is true here, while the submit check passes false for the
                    // same kind of lookup.
                    List<DynamicObject> matchRelation = MatchInventoryUtils.queryMatchRelation(true,billTypeName, data.getLong("id"), entity.getLong("id"));
                    if (!matchRelation.isEmpty()) {
                        // Any relation at all makes the row count as matched; rows are reported
                        // with one-based numbers.
                        index.add((entry.indexOf(entity) + 1) + "");
                    }
                }
                if (!index.isEmpty()) {
                    String rowIndex = String.join("、", index);
                    // The row list is formatted into the text before loadKDString is called, using
                    // resource key "UnAuditValidatorPlugin_0"; %S only changes letter case, so the
                    // numbers are unaffected.
                    addErrorMessage(dataEntity, ResManager.loadKDString(String.format("反审核失败！商品明细第%S行，已存在采销匹配关系，请前往销售端换货后重试", rowIndex), "UnAuditValidatorPlugin_0", "yem-pa"));
                }
            }
        }
    }
}
