/*
 * On submit, checks bills that have a match configuration for their entity key; without one, no
 * check is made. For each bill it runs its checks in turn, and each check can add its own message,
 * so one bill may collect several. The checks cover matched quantities above the row quantity and,
 * for sales-group configurations, any unmatched remainder under the submit-control setting and,
 * where yem_issysbill is set, whether the matched purchase has reached the inventory node.
 */
package yem.wm.pa.common.purSalmatch.op.validators;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

import yem.base.common.utils.YEM;
import yem.wm.pa.common.utils.MatchInventoryUtils;

public class SubmitValidatorPlugin extends AbstractValidator {

	@Override
	public void validate() {

		ExtendedDataEntity[] dataEntities = this.getDataEntities();

		DynamicObject matchConfig =
				MatchInventoryUtils.getMatchBillConfig(this.entityKey);
		if (YEM.isEmpty(matchConfig)) {
			return;
		}

		for (ExtendedDataEntity dataEntity : dataEntities) {
			String operateKey = this.getOperateKey();
			if ("submit".equals(operateKey)) {
				// 判断采销匹配数量是否大于数量
				qtyValidator(dataEntity, matchConfig);

				// 提交控制验证
				SubmitControlValidator(dataEntity, matchConfig);

				// 库存启用验证
				isEnablInventoryValidator(dataEntity, matchConfig);

				// 是否默认继承
				isDefaultInheritVerify(dataEntity, matchConfig);

			}
		}
	}

	/**
	 * 数量验证器
	 *
	 * @param dataEntity 数据实体
	 * @param matchConfig 匹配配置
	 */
	private void qtyValidator(ExtendedDataEntity dataEntity, DynamicObject matchConfig) {
		// 获取单据分录标识
		String entryName = matchConfig.getString("yem_matchentry");
		String qtyName = matchConfig.getString("yem_qtyfiledkeys");
		// Keeps only the text after the first dot of the configured quantity key, so a value like
		// "a.b" gives "b"; with no dot, indexOf returns -1 and the whole value is kept.
		qtyName = qtyName.substring(qtyName.indexOf(".") + 1);

		DynamicObject entity = dataEntity.getDataEntity();

		// 物料明细清单单据分录
		DynamicObjectCollection materialentry =
				entity.getDynamicObjectCollection(entryName);
		// A bill with no entry rows has nothing to compare and passes.
		if (materialentry.isEmpty()) {
			// 单据分录为空
			return;
		}
		List<String> errSeq = new ArrayList<>();
		for (DynamicObject materialRow : materialentry) {
			// 序号及数量
			int seq = materialentry.indexOf(materialRow) + 1;
			BigDecimal qty = materialRow.getBigDecimal(qtyName);
			BigDecimal matchqty = materialRow.getBigDecimal("yem_matchqty");

			// Only a matched quantity above the row quantity is an error; equal quantities pass.
			if (qty.compareTo(matchqty) < 0) {
				errSeq.add(String.valueOf(seq));
			}
		}
		if (!errSeq.isEmpty()) {
			addFatalErrorMessage(dataEntity,
					String.format("当前商品第%s行，已采销匹配数量大于数量，请重新进行采销匹配操作！",
							String.join("、", errSeq)));
		}
	}

	/**
	 * 提交控制验证器
	 *
	 * @param dataEntity 数据实体
	 * @param matchConfig 匹配配置
	 */
	private void SubmitControlValidator(ExtendedDataEntity dataEntity,
			DynamicObject matchConfig) {
		// 获取单据分录标识
		String entryName = matchConfig.getString("yem_matchentry");
		// 获取单据数量字段标识
		String qtyName = matchConfig.getString("yem_qtyfiledkeys");
		qtyName = qtyName.substring(qtyName.indexOf(".") + 1);

		DynamicObject group = matchConfig.getDynamicObject("group");
		// Submit control applies only to sales-group configurations; with no group the check is
		// skipped.
		if (YEM.isEmpty(group) || !"XS".equals(group.getString("number"))) {
			return;
		}

		DynamicObject entity = dataEntity.getDataEntity();
		// 提交控制
		String submitcon = matchConfig.getString("yem_submitcon");

		// 物料明细清单单据分录
		DynamicObjectCollection materialentry =
				entity.getDynamicObjectCollection(entryName);
		for (DynamicObject materialRow : materialentry) {
			// 序号及数量
			int seq = materialentry.indexOf(materialRow) + 1;
			BigDecimal qty = materialRow.getBigDecimal(qtyName);
			BigDecimal matchqty = materialRow.getBigDecimal("yem_matchqty");
			// Fully matched rows raise nothing; only a positive remainder is reported.
			if (qty.compareTo(matchqty) <= 0) {
				continue;
			}
			// 剩余数量
			BigDecimal subtracted = qty.subtract(matchqty);

			// "A" blocks submit and "B" only warns, once per row; any other setting allows the
			// remainder silently. longValue drops any fraction, so a remainder of 2.5 shows as 2.
			if ("A".equals(submitcon)) {
				addFatalErrorMessage(dataEntity, String.format(
						"提交失败，商品分录第%s行，剩余%d数量未进行采销匹配，请先完成采销匹配操作！",
						seq, subtracted.longValue()));
			}
			if ("B".equals(submitcon)) {
				addWarningMessage(dataEntity, String.format(
						"商品分录第%s行，剩余%d数量未进行采销匹配，请确认是否继续？",
						seq, subtracted.longValue()));
			}
		}

	}

	/**
	 * 启用库存验证
	 *
	 * @param dataEntity 数据实体
	 * @param matchConfig 匹配配置
	 */
	private void isEnablInventoryValidator(ExtendedDataEntity dataEntity,
			DynamicObject matchConfig) {
		// 获取单据分录标识
		String entryName = matchConfig.getString("yem_matchentry");
		DynamicObject group = matchConfig.getDynamicObject("group");
		if (YEM.isEmpty(group) || !"XS".equals(group.getString("number"))) {
			return;
		}
		DynamicObject entity = dataEntity.getDataEntity();
		long entityId = entity.getLong("id");
		String name = entity.getDataEntityType().getName();
		// The inventory check runs only when the configuration's yem_issysbill flag is set.
		boolean issysbill = matchConfig.getBoolean("yem_issysbill");
		if (!issysbill) {
			return;
		}

		// 物料明细清单单据分录
		DynamicObjectCollection materialentry =
				entity.getDynamicObjectCollection(entryName);

		List<String> errSeq = new ArrayList<>();
		for (DynamicObject materialRow : materialentry) {
			int seq = materialentry.indexOf(materialRow) + 1;
			// 查询当前单据分录行对应的采销匹配关系
			MatchInventoryUtils matchInventoryUtils = new MatchInventoryUtils();
			// Looks up the sales-side relations recorded for this bill row.
			List<DynamicObject> cxppEntityList = MatchInventoryUtils.queryMatchRelation(false,
					name, entityId, materialRow.getLong("id"));
			if (cxppEntityList.isEmpty()) {
				continue;
			}
			for (DynamicObject cxppEntity : cxppEntityList) {
				// 采购节点不是库存节点时，视为对应的采购还未入库
				DynamicObject businessnodeP =
						cxppEntity.getDynamicObject("yem_businessnode_p");
				// A relation with no purchase node is ignored, and "CG-KC" counts as in stock; any
				// other node flags the row, and the break keeps a row from being listed twice.
				if (YEM.isEmpty(businessnodeP)) {
					continue;
				}
				// 判断 采购节点标识是否为：采购节点-库存
				if ("CG-KC".equals(businessnodeP.getString("number"))) {
					continue;
				}
				errSeq.add(String.valueOf(seq));
				break;
			}
		}
		if (!errSeq.isEmpty()) {
			addFatalErrorMessage(dataEntity,
					String.format("商品分录第%s行，对应的采购还未入库，请先检查数据或进行换货处理！",
					String.join("、", errSeq)));
		}
	}

	/**
	 * 是否默认继承
	 * @param dataEntity
	 * @param matchConfig
	 */
	private void isDefaultInheritVerify(ExtendedDataEntity dataEntity, DynamicObject matchConfig){
		String isInheritup = matchConfig.getString("yem_inheritupstream");
		if(!"A".equals(isInheritup)){
			return;
		}
	}
}
