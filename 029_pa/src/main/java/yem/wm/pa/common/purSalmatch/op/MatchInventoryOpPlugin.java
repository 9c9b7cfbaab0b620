/*
 * On submit, automatically creates purchase-sales match relations for each entry row of a bill by
 * inheriting the relations of the row's source bill; on delete, it undoes the relations of the
 * bill's rows. Both operations depend on a match configuration looked up by the bill's entity
 * type, and without one nothing happens. Submit also registers SubmitValidatorPlugin, and only
 * matches when the configuration's inherit flag is "A". For each row, the matched quantity is
 * written back to the row, per-row deduction relations are saved as it goes, and the new relations
 * for all rows are saved together at the end, inside the submit's transaction.
 */
package yem.wm.pa.common.purSalmatch.op;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.YEM;
import yem.wm.pa.common.purSalmatch.op.validators.SubmitValidatorPlugin;
import yem.wm.pa.common.utils.MatchInventoryUtils;

public class MatchInventoryOpPlugin extends AbstractOperationServicePlugIn
	implements Plugin {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new SubmitValidatorPlugin());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		String key = e.getOperationKey();

		DynamicObject[] entities = e.getDataEntities();

		// The configuration supplies the entry key, the group (purchase "CG" or otherwise sales)
		// and the inherit flag that the rest of this plugin reads.
		DynamicObject matchConfig =
				MatchInventoryUtils.getMatchBillConfig(billEntityType.getName());
		if (YEM.isEmpty(matchConfig)) {
			return;
		}

		switch (key) {
			case "submit":
				// Submit creates relations only when the configuration asks that relations be
				// inherited from upstream.
				boolean isDefaultInherit = isDefaultInheritVerify(matchConfig);
				if (!isDefaultInherit) {
					return;
				}
				// The bills are matched in one transaction, so a failed save also rolls back the
				// minus relations saved before it.
				try (TXHandle txHandle = TX.required()) {
					try {
						for (DynamicObject entity : entities) {
							purchaseSalesMatch(entity, matchConfig);
						}
					} catch (Throwable t) {
						txHandle.markRollback();
						throw t;
					}
				}
				break;
			case "delete":
				// Each bill's rows are unmatched one by one, and the first failure throws, which
				// stops the whole delete.
				for (DynamicObject entity : entities) {
					deleteOperation(entity, matchConfig);
				}
		}
	}

	/**
	 * 删除操作
	 *
	 * @param entity
	 * @param matchConfig
	 */
	private void deleteOperation(DynamicObject entity, DynamicObject matchConfig) {
		// Only sales-side relations (first argument false) are queried and undone, row by row,
		// keyed by bill type, bill id and entry row id.
		long entityId = entity.getLong("id");
		// 获取单据分录标识
		String entryName = matchConfig.getString("yem_matchentry");
		// 获取单据分录信息
		DynamicObjectCollection billEntry = entity.getDynamicObjectCollection(entryName);

		String name = entity.getDataEntityType().getName();

		for (DynamicObject row : billEntry) {
			long rowId = row.getLong("id");
			List<DynamicObject> matchRelationList =
					MatchInventoryUtils.queryMatchRelation(false, name, entityId, rowId);
			// Rows with no relation are skipped, so unMatchRelation is only called where there is
			// something to undo.
			if (matchRelationList.isEmpty()) {
				continue;
			}
			Boolean result = MatchInventoryUtils.unMatchRelation(false, name, entityId, rowId);
			if (!result) {
				throw new KDBizException("删除失败: 撤销匹配关系失败！");
			}
		}
	}

	/**
	 * 是否默认继承
	 *
	 * @param matchConfig
	 * @return
	 */
	private boolean isDefaultInheritVerify(DynamicObject matchConfig) {
		// True only for the exact code "A"; a null or any other value means no automatic matching.
		String isInheritup = matchConfig.getString("yem_inheritupstream");
		return "A".equals(isInheritup);
	}

	/**
	 * 采购销售匹配
	 *
	 * @param entity
	 * @param matchConfig
	 */
	private void purchaseSalesMatch(DynamicObject entity, DynamicObject matchConfig) {
		// 获取单据分录标识
		String entryName = matchConfig.getString("yem_matchentry");
		long entityId = entity.getLong("id");
		String name = billEntityType.getName();
		// 获取单据分录信息
		DynamicObjectCollection billentry = entity.getDynamicObjectCollection(entryName);
		// saveMatchRelation gathers new relations for every row and is saved in one call after the
		// loop; qtyMap keeps each processed row's matched total from before this run so it can be
		// restored if that save fails.
		List<DynamicObject> saveMatchRelation = new ArrayList<>();
		Map<Long, BigDecimal> qtyMap = new HashMap<>();
		for (DynamicObject billRow : billentry) {
			long rowId = billRow.getLong("id");
			// createNodeInfo supplies the row's node data, including its quantity and source bill
			// keys; a null result leaves the row untouched.
			Map<String, Object> data = MatchInventoryUtils.createNodeInfo(matchConfig, entity,
					rowId);
			if (data == null) {
				continue;
			}
			// 判断单据属组
			DynamicObject group = matchConfig.getDynamicObject("group");
			String groupNumber = group.getString("number");
			// The group decides the side: "CG" reads purchase-side keys (suffix "p") and builds
			// sales relations, anything else reads suffix "s" and builds purchase relations.
			boolean isPur = "CG".equals(groupNumber);

			BigDecimal qty = (BigDecimal) data.get("yem_pqty");

			List<DynamicObject> matchRelations =
					MatchInventoryUtils.queryMatchRelation(isPur, name, entityId, rowId);

			// The row's matched total is the sum of yem_newmatchqty over its existing relations on
			// this side, zero if there are none.
			BigDecimal matchqty = BigDecimal.ZERO;
			if (!matchRelations.isEmpty()) {
				matchqty = matchRelations.stream()
						.map(row -> row.getBigDecimal("yem_newmatchqty"))
						.reduce(BigDecimal.ZERO, BigDecimal::add);
			}
			qtyMap.put(rowId, matchqty);
			// 如果数量小于等于匹配数量，则跳过
			if (qty.compareTo(matchqty) <= 0) {
				continue;
			}
			// 获取来源单据信息
			String srcbillkey = (String) data.get("yem_srcbillkey_" + (isPur ? "p" : "s"));
			Long srcbillid = (Long) data.get("yem_srcbillid_" + (isPur ? "p" : "s"));
			Long srcbillentryid =
					(Long) data.get("yem_srcbillentryid_" + (isPur ? "p" : "s"));
			// 获取来源匹配关系
			List<DynamicObject> srcMatchRelations =
					MatchInventoryUtils.queryMatchRelation(isPur, srcbillkey, srcbillid,
							srcbillentryid);
			// With no relations on the source row there is nothing to inherit, so the row is left
			// as is.
			if (srcMatchRelations.isEmpty()) {
				continue;
			}
			// 剩余可用数量
			BigDecimal remainingQty = qty.subtract(matchqty);
			// A lack of available inventory for a row skips that row only; relations gathered for
			// other rows are still saved.
			if (!MatchInventoryUtils.isAvailableInventory(srcbillkey, srcbillid, srcbillentryid,
					remainingQty)) {
				continue;
			}
			boolean isExist = remainingQty.compareTo(qty) == 0;
			List<DynamicObject> saveComputMatchRelation = new ArrayList<>();
			// Marks where this row's relations start in the shared list, so only they can be
			// dropped if this row's deduction save fails.
			int rowStart = saveMatchRelation.size();
			for (DynamicObject srcRelation : srcMatchRelations) {
				// Once the remaining quantity is used up, the rest of the source relations are
				// passed over.
				if (remainingQty.compareTo(BigDecimal.ZERO) <= 0) {
					continue;
				}
				BigDecimal newmatchqty = srcRelation.getBigDecimal("yem_newmatchqty");
				// 采购
				if (isPur) {
					// Builds the sales side of the new relation from the source relation; the
					// sales node is taken from the source's purchase node.
					Map<String, Object> salesRelation = new HashMap<>();
					// 销售节点取来源关系的采购节点
					salesRelation.put("yem_businessnode_s",
							srcRelation.get("yem_businessnode_p"));
					// 计算来源单据信息
					salesRelation.put("yem_computbillkeysale",
							srcRelation.get("yem_computbillkeysale"));
					salesRelation.put("yem_computbillidsale",
							srcRelation.get("yem_computbillidsale"));
					salesRelation.put("yem_computingidsale",
							srcRelation.get("yem_computingidsale"));
					// 销售单
					salesRelation.put("yem_salebill", srcRelation.get("yem_salebill"));
					salesRelation.put("yem_salebillno", srcRelation.get("yem_salebillno"));
					salesRelation.put("yem_salebillid", srcRelation.get("yem_salebillid"));
					salesRelation.put("yem_salebillrowid", srcRelation.get("yem_salebillrowid"));
					// 主要单据信息
					salesRelation.put("yem_mainbillkey_s", srcRelation.get("yem_mainbillkey_s"));
					salesRelation.put("yem_mainbillno_s", srcRelation.get("yem_mainbillno_s"));
					salesRelation.put("yem_mainbillid_s", srcRelation.get("yem_mainbillid_s"));
					salesRelation.put("yem_mainbillentryid_s",
							srcRelation.get("yem_mainbillentryid_s"));
					// 来源单据信息
					salesRelation.put("yem_srcbillkey_s", srcRelation.get("yem_srcbillkey_s"));
					salesRelation.put("yem_srcbillno_s", srcRelation.get("yem_srcbillno_s"));
					salesRelation.put("yem_srcbillid_s", srcRelation.get("yem_srcbillid_s"));
					salesRelation.put("yem_srcbillentryid_s",
							srcRelation.get("yem_srcbillentryid_s"));

					// putAll runs after the copied fields, so the row's node data wins on any
					// shared key, and yem_pqty is then overwritten with the amount given to this
					// relation, the smaller of the remainder and the source's yem_newmatchqty.
					salesRelation.putAll(data);
					salesRelation.put("yem_pqty",
							remainingQty.compareTo(newmatchqty) > 0 ? newmatchqty : remainingQty);
					DynamicObject cg = yem.wm.pa.shmjs.utils.MatchInventoryUtils.createMatchRelation(salesRelation, "CG",
							"提交自动匹配。");
					saveMatchRelation.add(cg);
				} else {
					// The sales path mirrors the purchase one, copying the source's purchase-side
					// fields and creating an "XS" relation.
					Map<String, Object> purchaseRelation = new HashMap<>();
					// 采购节点
					purchaseRelation.put("yem_businessnode_p", srcRelation.get("yem_businessnode_p"));
					// 计算来源单据信息
					purchaseRelation.put("yem_computingidpur", srcRelation.get("yem_computingidpur"));
					// 采购单
					purchaseRelation.put("yem_procurebill", srcRelation.get("yem_procurebill"));
					purchaseRelation.put("yem_procurebillno",
							srcRelation.get("yem_procurebillno"));
					purchaseRelation.put("yem_procurebillid",
							srcRelation.get("yem_procurebillid"));
					purchaseRelation.put("yem_procurebillrowid",
							srcRelation.get("yem_procurebillrowid"));
					// 主要单据信息
					purchaseRelation.put("yem_mainbillkey_p", srcRelation.get("yem_mainbillkey_p"));
					purchaseRelation.put("yem_mainbillno_p", srcRelation.get("yem_mainbillno_p"));
					purchaseRelation.put("yem_mainbillid_p", srcRelation.get("yem_mainbillid_p"));
					purchaseRelation.put("yem_mainbillentryid_p",
							srcRelation.get("yem_mainbillentryid_p"));
					// 来源单据信息
					purchaseRelation.put("yem_srcbillkey_p", srcRelation.get("yem_srcbillkey_p"));
					purchaseRelation.put("yem_srcbillno_p", srcRelation.get("yem_srcbillno_p"));
					purchaseRelation.put("yem_srcbillid_p", srcRelation.get("yem_srcbillid_p"));
					purchaseRelation.put("yem_srcbillentryid_p",
							srcRelation.get("yem_srcbillentryid_p"));
					purchaseRelation.putAll(data);
					purchaseRelation.put("yem_pqty",
							remainingQty.compareTo(newmatchqty) > 0 ? newmatchqty : remainingQty);
					DynamicObject xs = yem.wm.pa.shmjs.utils.MatchInventoryUtils.createMatchRelation(purchaseRelation,
							"XS", "提交自动匹配。");
					saveMatchRelation.add(xs);
				}
				// A deduction relation is created against the source relation's id for the same
				// amount, recording this bill and row, so the source's matched quantity is reduced
				// by what was passed on.
				DynamicObject minusMatchRelation = yem.wm.pa.shmjs.utils.MatchInventoryUtils.createMinusMatchRelation(isPur,
						srcRelation.getLong("id"),
						remainingQty.compareTo(newmatchqty) > 0 ? newmatchqty : remainingQty, name,
						entityId, rowId,
						"提交自动匹配。");
				// Worked example: qty 10 with 3 already matched leaves 7; a source relation of 4
				// gives 4, sets yem_matchqty to 10-7+4=7 and leaves 3; the next source of 5 gives
				// 3, sets yem_matchqty to 10 and leaves -2, so any further sources are skipped.
				saveComputMatchRelation.add(minusMatchRelation);

				// 更新单据分录匹配数量
				billRow.set("yem_matchqty", qty.subtract(remainingQty).add(
						remainingQty.compareTo(newmatchqty) > 0 ? newmatchqty : remainingQty));
				// 可用余额 减去 新匹配的数量
				remainingQty = remainingQty.subtract(newmatchqty);
			}

			// 保存减扣单据匹配关系
			if (saveComputMatchRelation.isEmpty()) {
				// Nothing was allocated for this row, so there are no deduction relations to save.
				continue;
			}
			// 保存匹配关系
			OperationResult minusResult = SaveServiceHelper.saveOperate("save", "yem_pa_matchrelation",
					saveComputMatchRelation.toArray(new DynamicObject[0]),
					OperateOption.create());
			// A failed deduction save is not thrown: this row's queued relations are removed and
			// its matched quantity is reset, while other rows go on.
			if (!minusResult.isSuccess()) {
				saveMatchRelation.subList(rowStart, saveMatchRelation.size()).clear();
				billRow.set("yem_matchqty", matchqty);
			}
		}

		// No row produced a relation, so there is nothing to save and no row to restore.
		if (saveMatchRelation.isEmpty()) {
			return;
		}
		// 保存匹配关系
		OperationResult saveResult = SaveServiceHelper.saveOperate("save",
				"yem_pa_matchrelation", saveMatchRelation.toArray(new DynamicObject[0]),
				OperateOption.create());
		// On failure the rows' match quantities are put back before throwing; the minus relations
		// saved earlier are rolled back with the submit's transaction.
		if (!saveResult.isSuccess()) {
			billentry.forEach(billRow -> {
				billRow.set("yem_matchqty", qtyMap.get(billRow.getLong("id")));
			});
			throw new KDBizException("生成匹配关系失败!");
		}
	}




}
