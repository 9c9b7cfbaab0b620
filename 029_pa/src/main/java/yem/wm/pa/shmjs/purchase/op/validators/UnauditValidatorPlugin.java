/*
 * Blocks un-auditing of a document while any of its entry rows is still tied to a purchase-sales
 * match that has no exchange record. validate acts only for the unaudit operation. It loads the
 * match configuration for the current entity once and passes it, with each document, to
 * isExchangeVerify, which walks the configured entry and stops at the first blocking row.
 */
package yem.wm.pa.shmjs.purchase.op.validators;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

import yem.wm.pa.shmjs.utils.MatchInventoryUtils;

public class UnauditValidatorPlugin extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operateKey = this.getOperateKey();
        if(!"unaudit".equals(operateKey)){
            return;
        }
        // One configuration serves every document in the batch, because all of them share this
        // entity key.
        DynamicObject matchConfig = MatchInventoryUtils.getMatchBillConfig(this.getEntityKey());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            this.isExchangeVerify(dataEntity,matchConfig);
        }
    }

    /**
     * 是否有匹配关联关系，校验换货
     * @param dataEntity 单据
     * @param matchConfig 配置
     */
    private void isExchangeVerify(ExtendedDataEntity dataEntity,DynamicObject matchConfig) {
        DynamicObject entity = dataEntity.getDataEntity();
        String entryName = matchConfig.getString("yem_matchentry");
        String name = this.getEntityKey();
        long id = entity.getLong("id");
        String billno = entity.getString("billno");
        DynamicObjectCollection entry = entity.getDynamicObjectCollection(entryName);
        for (DynamicObject row : entry) {
            long entryId = row.getLong("id");
            List<DynamicObject> matchRelationList = MatchInventoryUtils.queryMatchRelation(true,name, id, entryId);
            if(matchRelationList.isEmpty()){
                continue;
            }
            // Only the first relation returned for a row is inspected. An empty yem_pa_cxppgx_cxjc
            // entry on it means no exchange has been recorded, so the row blocks the operation.
            DynamicObject matchRelation = matchRelationList.get(0);
            DynamicObjectCollection cxjcEntry = matchRelation.getDynamicObjectCollection("yem_pa_cxppgx_cxjc");
            if(!cxjcEntry.isEmpty()){
                continue;
            }
            this.addFatalErrorMessage(dataEntity,"当前单据存在采销匹配关系，请前往销售端换货后重试！");
            // One fatal error per document is enough, so the remaining rows are not checked.
            return;
        }
    }
}
