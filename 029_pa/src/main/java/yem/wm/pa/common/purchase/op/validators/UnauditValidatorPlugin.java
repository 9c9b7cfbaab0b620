/*
 * Blocks the unaudit operation for a bill whose entry rows are still tied to a purchase-sales
 * match relation. validate returns at once for any other operation key. It reads the match
 * configuration for the entity once, then checks each bill through isExchangeVerify. That method
 * walks the entry named by the config's yem_matchentry and adds at most one fatal error per bill.
 */
package yem.wm.pa.common.purchase.op.validators;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

import yem.wm.pa.shmjs.utils.MatchInventoryUtils;

public class UnauditValidatorPlugin extends AbstractValidator {
    @Override
    public void validate() {
        // 待校验单据
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 操作
        String operateKey = this.getOperateKey();
		// 仅校验反审核操作
		if (!"unaudit".equals(operateKey)) {
			return;
		}
		// The configuration is fetched once per validate call and shared by every bill checked in
		// that call.
		DynamicObject matchConfig = MatchInventoryUtils.getMatchBillConfig(this.getEntityKey());
		for (ExtendedDataEntity dataEntity : dataEntities) {
			isExchangeVerify(dataEntity, matchConfig);
		}
    }

	/**
	 * 校验单据分录是否存在采销匹配关系
	 * @param dataEntity  待校验单据
	 * @param matchConfig 匹配关系配置
	 */
	private void isExchangeVerify(ExtendedDataEntity dataEntity, DynamicObject matchConfig) {
		// 单据数据
		DynamicObject entity = dataEntity.getDataEntity();
		String entryName = matchConfig.getString("yem_matchentry");
		// 实体标识
		String name = getEntityKey();
		long id = entity.getLong("id");
		String billNo = entity.getString("billno");
		// 单据体
		DynamicObjectCollection entry = entity.getDynamicObjectCollection(entryName);
		for (DynamicObject row : entry) {
			long entryId = row.getLong("id");
			List<DynamicObject> matchRelationList = MatchInventoryUtils.queryMatchRelation(true, name, id, entryId);
			if (matchRelationList.isEmpty()) {
				continue;
			}
			// Only the first relation found for a row is examined.
			DynamicObject matchRelation = matchRelationList.get(0);
			DynamicObjectCollection cxjcEntry = matchRelation.getDynamicObjectCollection("yem_pa_cxppgx_cxjc");
			// A relation whose yem_pa_cxppgx_cxjc rows are not empty does not block the row.
			if (!cxjcEntry.isEmpty()) {
				continue;
			}
			this.addFatalErrorMessage(dataEntity, "\u5f53\u524d\u5355\u636e\u5b58\u5728\u91c7\u9500\u5339\u914d\u5173\u7cfb\uff0c\u8bf7\u524d\u5f80\u9500\u552e\u7aef\u6362\u8d27\u540e\u91cd\u8bd5\uff01");
			// Stopping at the first blocking row keeps the bill to a single error message.
			break;
		}
	}
}
