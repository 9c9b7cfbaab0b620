/*
 * On unaudit, refuses bills whose match configuration belongs to the purchase group "CG" while any
 * entry row still has a purchase-side match relation. Bills without a configuration, or with no
 * group or another group, pass. The bill is reloaded by primary key and its rows are checked, and
 * the 1-based numbers of matched rows go into one error message.
 */
package yem.wm.pa.common.purSalmatch.op.validators;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.YEM;
import yem.wm.pa.common.utils.MatchInventoryUtils;

public class UnAuditValidatorPlugin extends AbstractValidator {
	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			String operateKey = this.getOperateKey();
			if ("unaudit".equals(operateKey)) {
				isMatchValidator(dataEntity);
			}
		}
	}

	/**
	 * 是否已经匹配
	 *
	 * @param dataEntity
	 */
	private void isMatchValidator(ExtendedDataEntity dataEntity) {
		DynamicObject data = dataEntity.getDataEntity();

		// 判断当前单据是否通过采销匹配功能维护了匹配关系

		String billTypeName = data.getDataEntityType().getName();

		DynamicObject matchBillConfig =
				MatchInventoryUtils.getMatchBillConfig(billTypeName);

		// 判断是否启用匹配关系
		if (YEM.isNotEmpty(matchBillConfig)) {
			DynamicObject group = matchBillConfig.getDynamicObject("group");
			// A configuration without a group cannot be classed as purchase, so the bill passes.
			if(group == null){
				return;
			}
			// CG采购阶段
			if (!"CG".equals(group.getString("number"))) {
				return;
			}
			// Reloads the bill from its primary key so the configured entry collection is read
			// from the stored bill.
			data = BusinessDataServiceHelper.loadSingle(data.getPkValue(), billTypeName);
			DynamicObjectCollection entry = data.getDynamicObjectCollection(
					matchBillConfig.getString("yem_matchentry"));
			List<String> index = new ArrayList<>();
			for (DynamicObject entity : entry) {
				// 如果匹配则记录
				List<DynamicObject> matchRelation =
						MatchInventoryUtils.queryMatchRelation(true, billTypeName,
								data.getLong("id"),
								entity.getLong("id"));
				// Any relation at all on the row blocks unaudit, whatever its quantity.
				if (!matchRelation.isEmpty()) {
					index.add((entry.indexOf(entity) + 1) + "");
				}
			}

			// 如果存在匹配关系，提示反审核失败
			if (!index.isEmpty()) {
				String rowIndex = String.join("、", index);
				// All matched rows are listed together in a single error for the bill.
				addErrorMessage(dataEntity, ResManager.loadKDString(
						String.format("反审核失败！商品明细第%S行，已存在采销匹配关系，请前往销售端换货后重试",
								rowIndex), "UnAuditValidatorPlugin_0", "yem-pa",
						new Object[0]));
			}
		}
	}
}
