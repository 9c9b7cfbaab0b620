/*
 * Runs the purchase-sales matching checks when a bill is submitted. validate fetches the matching
 * config for entityKey once for the whole batch and skips every check if none is found. For each
 * bill it then runs qtyValidator, SubmitControlValidator, isEnablInventoryValidator and
 * isDefaultInheritVerify in that order. The entry name, quantity field, group, submit control and
 * system-bill flag all come from that config. Every check adds its messages to the same data
 * entity, so one bill can collect several messages.
 */
package yem.wm.pa.shmjs.purSalmatch.op.validators;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

import yem.base.common.utils.YEM;
import yem.wm.pa.shmjs.utils.MatchInventoryUtils;

/**
 *
 * @file          : 采销匹配提交校验
 *                1.不可超发 2.库存是否可用校验 3.默认继承上游校验
 **/
public class SubmitValidatorPlugin extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 当前单据的采销匹配配置，无配置则不校验
        DynamicObject matchConfig = MatchInventoryUtils.getMatchBillConfig(entityKey);
        if (YEM.isEmpty(matchConfig))return;
        for (ExtendedDataEntity dataEntity : dataEntities) {
            String operateKey = getOperateKey();
            if ("submit".equals(operateKey)) {
                // Checks that matched quantity does not exceed row quantity; this runs for every
                // group, while the next two checks return unless the group number is "XS".
                qtyValidator(dataEntity,matchConfig);
                // 不可超发判断
                SubmitControlValidator(dataEntity,matchConfig);
                // 库存是否可用校验
                isEnablInventoryValidator(dataEntity,matchConfig);
                // 默认继承上游校验
                isDefaultInheritVerify(dataEntity,matchConfig);
            }
        }
    }
    /**
     * 所采购匹配数量不可超过商品分录对应行的数量
     *
     * @param dataEntity
     */
    private void qtyValidator(ExtendedDataEntity dataEntity, DynamicObject matchConfig) {
        // 商品明细
        String entryName = matchConfig.getString("yem_matchentry");
        // 数量字段
        String qtyName = matchConfig.getString("yem_qtyfiledkeys");
        // The config holds a dotted key, so "billentry.qty" becomes "qty". With no dot, indexOf
        // gives -1 and the whole string is kept.
        qtyName = qtyName.substring(qtyName.indexOf(".")+1);
        DynamicObject entity = dataEntity.getDataEntity();
        DynamicObjectCollection materialentry = entity.getDynamicObjectCollection(entryName);
        // With no rows there is nothing to compare, so no message is added.
        if (materialentry.isEmpty()) {
            return;
        }
        List<String> errSeq = new ArrayList<>();
        for (DynamicObject materialRow : materialentry) {
            // Row numbers in the messages are one-based positions in the entry collection.
            int seq = materialentry.indexOf(materialRow) + 1;
            BigDecimal qty = materialRow.getBigDecimal(qtyName);
            // 采销匹配数量
            BigDecimal matchqty = materialRow.getBigDecimal("yem_matchqty");
            // Flags rows where the matched quantity exceeds the row quantity, for example qty 10
            // against matched 12. Equal values pass.
            if (qty.compareTo(matchqty) < 0) {
                errSeq.add(String.valueOf(seq));
            }
        }
        if (!errSeq.isEmpty()) {
            addFatalErrorMessage(dataEntity, String.format("当前商品第%s行，已采销匹配数量大于数量，请重新进行采销匹配操作！", String.join("、", errSeq)));
        }
    }
    /**
     * 不可超发：销售类单据提交时，数量大于采销匹配数量的行，按提交控制（A 禁止提交，B 警告提示）处理
     * @param dataEntity
     */
    private void SubmitControlValidator(ExtendedDataEntity dataEntity, DynamicObject matchConfig) {
        // 商品明细
        String entryName = matchConfig.getString("yem_matchentry");
        // 数量字段
        String qtyName = matchConfig.getString("yem_qtyfiledkeys");
        qtyName = qtyName.substring(qtyName.indexOf(".")+1);
        DynamicObject group = matchConfig.getDynamicObject("group");
        // Over-issue control applies only to bills whose config group number is "XS"; a missing
        // group also skips it.
        if (YEM.isEmpty(group) || !"XS".equals(group.getString("number"))) return;
        DynamicObject entity = dataEntity.getDataEntity();
        // 提交控制
        String submitcon = matchConfig.getString("yem_submitcon");
        DynamicObjectCollection materialentry = entity.getDynamicObjectCollection(entryName);
        for (DynamicObject materialRow : materialentry) {
            int seq = materialentry.indexOf(materialRow) + 1;
            BigDecimal qty = materialRow.getBigDecimal(qtyName);
            // 采销匹配数量
            BigDecimal matchqty = materialRow.getBigDecimal("yem_matchqty");
            // 数量不大于匹配数量时跳过
            if(qty.compareTo(matchqty) <= 0) continue;
            // 剩余未采销数量
            BigDecimal subtracted = qty.subtract(matchqty);
            // 提交控制表中校验
            if("A".equals(submitcon)){
            	// "A" adds one fatal message per over-issued row. For qty 10 and matched 7 the
            	// message reports 3; longValue drops any fraction, so 2.5 is shown as 2.
            	addFatalErrorMessage(dataEntity,String.format("提交失败，商品分录第%s行，剩余%d数量未进行采销匹配，请先完成采销匹配操作！",seq,subtracted.longValue()));
            }
            // "B" gives a per-row warning that the user can confirm. Any other submitcon value
            // adds no message, even for over-issued rows.
            if("B".equals(submitcon)){
            	addWarningMessage(dataEntity,String.format("商品分录第%s行，剩余%d数量未进行采销匹配，请确认是否继续？",seq,subtracted.longValue()));
            }
        }
    }
    /**
     * 系统生成的销售类单据，如果商品分录对应匹配关系的上游业务节点存在且不是采购入库，则提示对应的采购还未入库
     *
     * @param dataEntity
     */
    private void isEnablInventoryValidator(ExtendedDataEntity dataEntity, DynamicObject matchConfig) {
    	// 商品明细
        String entryName = matchConfig.getString("yem_matchentry");
        DynamicObject group = matchConfig.getDynamicObject("group");
        if (YEM.isEmpty(group) || !"XS".equals(group.getString("number"))) return;
    	DynamicObject entity = dataEntity.getDataEntity();
    	// The bill's id and entity type name, together with each row id, identify the row's match
    	// relations.
    	long entityId = entity.getLong("id");
    	String name = entity.getDataEntityType().getName();
    	// 当前单据是否系统生成单据
    	boolean issysbill = matchConfig.getBoolean("yem_issysbill");
        // Only bills marked as system-generated in the config are checked.
        if(!issysbill)return;
        DynamicObjectCollection materialentry = entity.getDynamicObjectCollection(entryName);
        List<String> errSeq = new ArrayList<>();
        for(DynamicObject materialRow : materialentry){
            int seq = materialentry.indexOf(materialRow) + 1;
            //循环获取对应的上游 单据和 单据id
            List<DynamicObject> cxppEntityList = MatchInventoryUtils.queryMatchRelation(false,name,entityId, materialRow.getLong("id"));
            if(cxppEntityList.isEmpty()) continue;
            for(DynamicObject cxppEntity : cxppEntityList){
                // 上游业务节点为空或为采购入库时跳过，否则记入错误行
                DynamicObject businessnodeP = cxppEntity.getDynamicObject("yem_businessnode_p");
                if(YEM.isEmpty(businessnodeP) || "CG-KC".equals(businessnodeP.getString("number")))continue;
	            errSeq.add(String.valueOf(seq));
	            // One offending relation is enough; breaking stops the same row number from being
	            // listed twice.
	            break;
            }
        }
        if(!errSeq.isEmpty()){
        	addFatalErrorMessage(dataEntity, String.format("商品分录第%s行，对应的采购还未入库，请先检查数据或进行换货处理！", String.join("、", errSeq)));
        }
    }
    /**
     * 默认继承上游校验：仅在采销匹配配置“yem_inheritupstream”为 A 时继续
     *
     * @param dataEntity
     */
    private void isDefaultInheritVerify(ExtendedDataEntity dataEntity, DynamicObject matchConfig) {
        String isInheritup = matchConfig.getString("yem_inheritupstream");
        if(!"A".equals(isInheritup))return;
    }
}
