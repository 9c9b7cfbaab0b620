/*
 * On submit, checks that the purchase bill row referenced by each "billentry" row has available
 * inventory for the quantity asked of it. Quantities of rows pointing at the same purchase bill,
 * id and row are added up, so each row is checked against the running total so far. Failing rows
 * are reported together in one fatal error by their 1-based positions.
 */
package yem.wm.pa.common.purSalmatch.op.validators;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

import yem.wm.pa.common.utils.MatchInventoryUtils;

public class InventorySubmitValidatorPlugin extends AbstractValidator {
	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity dataEntity : dataEntities) {
			String operateKey = this.getOperateKey();
			if ("submit".equals(operateKey)) {
				availableInventoryValidator(dataEntity);
			}
		}
	}

	/**
	 * 是否是可用的库存
	 */
	private void availableInventoryValidator(ExtendedDataEntity dataEntity) {
		DynamicObject entity = dataEntity.getDataEntity();

		// 单据分录
		DynamicObjectCollection billentry =
				entity.getDynamicObjectCollection("billentry");
		List<Integer> errIndex = new ArrayList<>();
		// <采购单单据标识 - 单据id - 单据分录id, 总共数量>
		Map<String, BigDecimal> qtyMap = new HashMap<>();
		for (DynamicObject row : billentry) {
			// 采购单对应信息
			String procurebill = row.getString("yem_procurebill");
			long procurebillid = row.getLong("yem_procurebillid");
			long procurebillrowid = row.getLong("yem_procurebillrowid");
			// Example: two rows citing the same purchase row with qty 3 and 4 are checked with 3
			// and then 7.
			BigDecimal oldQty =
					qtyMap.getOrDefault(procurebill + procurebillid + procurebillrowid,
							BigDecimal.ZERO);

			BigDecimal qty = row.getBigDecimal("qty").add(oldQty);

			qtyMap.put(procurebill + procurebillid + procurebillrowid, qty);

			Boolean result =
					MatchInventoryUtils.isAvailableInventory(procurebill, procurebillid,
							procurebillrowid, qty);
			// 不可用库存
			if (!result) {
				// indexOf is zero-based; the number is turned into a 1-based row number when the
				// message is built.
				errIndex.add(billentry.indexOf(row));
			}
		}
		if (!errIndex.isEmpty()) {
			// 获取序号列表
			String errSeqInfo = errIndex.stream().map(num -> String.valueOf(num + 1))
					.collect(Collectors.joining("、"));
			addFatalErrorMessage(dataEntity,
					String.format("物料明细第%s行库存为不可用库存，提交失败！", errSeqInfo));
		}


	}
}
