/*
 * Trims the entry rows of an inbound receipt generated from a purchase contract so that each row
 * keeps only the contract quantity not already claimed by match relations. Unless the operation
 * carries a zhiyun variable, each row's source contract line is looked up in MatchInventoryUtils.
 * The yem_newmatchqty values of its relations are summed. Fully covered rows are dropped, the rest
 * are reduced, and a bill left with no rows stops the push.
 */
package yem.wm.pa.shmjs.purchase.convert;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.exception.KDBizException;

import yem.wm.pa.shmjs.utils.MatchInventoryUtils;

/**
 * @category 从采购合同下推采购入库单
 */
public class PurcontractToPurinConvertPlugin extends AbstractConvertPlugIn {

	@Override
	public void afterConvert(AfterConvertEventArgs e) {
		super.afterConvert(e);
		//获取操作参数
		OperateOption option = getOption();
		Map<String, String> variables = option.getVariables();
		// Only the presence of the key matters, so any value under zhiyun, even an empty one,
		// skips all trimming.
		if (variables.containsKey("zhiyun")) {
			return;
		}
		String billKey = this.getTgtMainType().getName();
		ExtendedDataEntity[] extendedDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(billKey);
		for(ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
			DynamicObject entity = extendedDataEntity.getDataEntity();
			DynamicObjectCollection billentry = entity.getDynamicObjectCollection("billentry");
			List<DynamicObject> deleteRow = new ArrayList<>();
			//循环下推的单据行
			for(DynamicObject row : billentry) {
				String srcbillkey = row.getString("srcbillentity");
				long srcbillid = row.getLong("srcbillid");
				long srcentryid = row.getLong("srcbillentryid");
				//采购合同源单行被匹配的所有关系
				List<DynamicObject> srcMatchRelationList = MatchInventoryUtils.queryMatchRelation(true, srcbillkey, srcbillid,srcentryid);
				//所有关系的剩余数量
				BigDecimal occupiedQty = srcMatchRelationList.stream().map(single -> single.getBigDecimal("yem_newmatchqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
				//本单的数量
				BigDecimal qty = row.getBigDecimal("qty");
				//可用数量被其他单据使用完毕
				if (occupiedQty.compareTo(qty) >= 0) {
					//该单行删除
					deleteRow.add(row);
				}else {
					//手动变更本单的数量,让匹配逻辑匹配
					row.set("qty", qty.subtract(occupiedQty));
					// For example, qty 10 with 4 occupied sets qty and uav6_enableqty to 6, but
					// with 0 occupied uav6_enableqty is left as it was.
					if(occupiedQty.compareTo(BigDecimal.ZERO) > 0){
						row.set("uav6_enableqty", qty.subtract(occupiedQty));
					}
				}
			}
			//删除已被占用完毕的单据行
			billentry.removeAll(deleteRow);
			// The check runs per target bill inside the loop, so the exception leaves any later
			// bills unprocessed.
			if (billentry.isEmpty()) {
				throw new KDBizException("合同数量已被占用，不允许下推！");
			}
		}
	}

}
