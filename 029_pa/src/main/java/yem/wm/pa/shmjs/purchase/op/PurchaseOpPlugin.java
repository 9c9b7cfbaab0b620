/*
 * Keeps purchase–sale match relation records (yem_pa_matchrelation) in step when a purchase-side
 * bill is audited or unaudited. After the operation transaction, the match configuration for the
 * bill type is loaded once. For each row of every bill whose yem_stocktype is not B, the relations
 * of the row's source line are found. Audit re-points a chosen relation at the current bill row,
 * pushing the old procurement link onto the yem_pa_cxppgx_cxjc history entry, and splits the
 * relation when the row quantity is smaller. Unaudit either merges the row's relation back into a
 * sibling for the same sales row and deletes it, or pops the last history row to restore the
 * previous link. Each change is saved through its own save or delete operation, and a failed
 * result raises a business exception.
 */
package yem.wm.pa.shmjs.purchase.op;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;
import yem.wm.pa.shmjs.purchase.op.validators.UnauditValidatorPlugin;
import yem.wm.pa.shmjs.utils.MatchInventoryUtils;

/**
 * @category 采购业务单据
 */
public class PurchaseOpPlugin extends AbstractOperationServicePlugIn {
	
	/**
	 * Adds the field keys that DynamicObjectUtil.addFieldKey gives for this bill type, so the
	 * configured entry, quantity and source fields read after the operation are loaded on the data
	 * entities.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		//获取当前单据属性
		e.getFieldKeys().addAll(DynamicObjectUtil.addFieldKey(billEntityType.getName(), true));
	}
	
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		//反审核校验器
		e.addValidator(new UnauditValidatorPlugin());
	}
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		String operationKey = e.getOperationKey();
		//获取匹配配置表
		DynamicObject matchConfig = MatchInventoryUtils.getMatchBillConfig(billEntityType.getName());
		//审核&反审核
        if ("audit".equals(operationKey) || "unaudit".equals(operationKey)) {
			// The configuration is fetched before the operation key is checked, so it is loaded
			// even for operations that are then ignored, and every bill of one operation shares
			// the same instance.
			DynamicObject[] dataEntities = e.getDataEntities();
			//遍历当前操作的单据
            for(DynamicObject entity : dataEntities) {
                //遍历完成采购销售单的逻辑
            	purchaseSaleOperation(entity,matchConfig,operationKey);
            }
        }
	}
	
	/**
     * @category 完成采购销售单的逻辑
     * @param entity
     * @param matchConfig
     * @param operationKey
     */
    private void purchaseSaleOperation(DynamicObject entity,DynamicObject matchConfig,String operationKey) {
    	//入库类形 直销不处理
	    String stocktype = entity.getString("yem_stocktype");
    	// Bills with stock type B return before any configuration key is read, so they never touch
    	// a match relation.
    	if("B".equals(stocktype)) {
    		//直销不控制
    		return;
    	}
		//获取配置表分录key
	    String entryName = matchConfig.getString("yem_matchentry");
	    //当前单据的实体标识
	    String name = billEntityType.getName();
	    
    	//获取配置表的匹配数量key
		String qtyName = matchConfig.getString("yem_qtyfiledkeys");
		// Configured keys may carry an entity prefix, and the text after the first dot is the
		// field name on the row. For example, billentry.qty becomes qty, while a key without a dot
		// stays whole because indexOf returns -1.
		qtyName = qtyName.substring(qtyName.indexOf(".") + 1);
		//获取当前单据ID
		long id = entity.getLong("id");
		//获取当前单据编码
		String number = entity.getString("billno");
		
		//获取配置表的源单单据编码key
		String srcnum = matchConfig.getString("yem_srcnum");
		srcnum = srcnum.substring(srcnum.indexOf(".")+1);
		String srcbillnonum = matchConfig.getString("yem_srcbillnonum");
		srcbillnonum = srcbillnonum.substring(srcbillnonum.indexOf(".")+1);
		
		//获取配置表的源单单据ID
		String srcidnum = matchConfig.getString("yem_srcidnum");
		srcidnum = srcidnum.substring(srcidnum.indexOf(".")+1);
		
		//获取配置表的源单单据分录ID
		String srcentityidnum = matchConfig.getString("yem_srcentityidnum");
		srcentityidnum = srcentityidnum.substring(srcentityidnum.indexOf(".")+1);
        DynamicObjectCollection entry = entity.getDynamicObjectCollection(entryName);
        for(DynamicObject row : entry) {
        	//获取当前单据分录ID
            long entryId = row.getLong("id");
            //获取源单编码
            String srcbillkey = row.getString(srcnum);
            //获取源单ID
            long srcbillid = row.getLong(srcidnum);
            //获取源单分录id
            long srcentryid = row.getLong(srcentityidnum);
            //获取采购入库销售出库行ID
			Long saleRowId;
			// Only im_purinbill rows carry a linked sales row id. For every other bill type
			// saleRowId stays null, and the relation is chosen by quantity alone.
			if("im_purinbill".equals(name)) {
				saleRowId = row.getLong("uav6_saloutrowid");
			} else {
				saleRowId = null;
			}
            //查询采购-销售关系
            List<DynamicObject> srcMatchRelationList = queryMatchRelation(true,srcbillkey,srcbillid,srcentryid);
            switch (operationKey) {
                case "audit":
                    if(srcMatchRelationList.isEmpty()) {
                        //为空 无需处理
                        continue;
                    }
                    //过滤掉当前采购正向单的反向计算关系
                    List<DynamicObject> iscomputRelationList = srcMatchRelationList.stream().filter(singe -> singe.getBoolean("yem_iscomputing")).collect(Collectors.toList());
                    //过滤数据存储
                    Set<Long> filterSet = new HashSet<>();
                    // Each flagged relation adds both its own id and its yem_srcbillid to
                    // filterSet, and the next filter drops every relation whose id is in the set.
                    // For example, a flagged relation 7 with yem_srcbillid 3 removes relations 7
                    // and 3.
                    for(DynamicObject iscomputRelation : iscomputRelationList) {
                        long iscomputid = iscomputRelation.getLong("id");
                        long iscomputSrcbillid = iscomputRelation.getLong("yem_srcbillid");
                        filterSet.add(iscomputid);
                        filterSet.add(iscomputSrcbillid);
                    }
                    srcMatchRelationList = srcMatchRelationList.stream().filter(singe -> !filterSet.contains(singe.getLong("id"))).collect(Collectors.toList());
            		if(srcMatchRelationList.isEmpty()) {
                        //为空 无需处理
                        continue;
                    }
            		// The choice falls back in order: first the relation for the same sales row,
            		// then the first with yem_newmatchqty equal to the row quantity, else the
            		// first in the list. For example, row qty 5 against relations of 8 and 5 takes
            		// the 5; against 8 and 6 it takes the 8, which auditOperation then splits.
            		DynamicObject srcmatchRelation = null;
            		if(Objects.nonNull(saleRowId)) {
            			srcmatchRelation = srcMatchRelationList.stream().filter(single -> single.getLong("yem_salebillrowid") == saleRowId).findFirst().orElse(null);
                    }
            		if(YEM.isEmpty(srcmatchRelation)) {
            			BigDecimal qty = row.getBigDecimal(qtyName);
            			DynamicObject srcmatchRelationNew = srcMatchRelationList.stream().filter(single -> single.getBigDecimal("yem_newmatchqty").compareTo(qty) == 0).findFirst().orElse(null);
    					if(YEM.isEmpty(srcmatchRelationNew)) {
    						srcmatchRelation = srcMatchRelationList.get(0);
    					}else {
    						srcmatchRelation = srcmatchRelationNew;
    					}
            			
            		}
            		//审核
                    auditOperation(row,srcmatchRelation,matchConfig,number,id,entryId);
                    break;
                case "unaudit":
                    //查询销售-采购关系
                    List<DynamicObject> matchRelationList = MatchInventoryUtils.queryMatchRelation(true,name,id,entryId);
                    if(matchRelationList.isEmpty()) {
                        //为空 无需处理
                        continue;
                    }
                	DynamicObject matchRelation = matchRelationList.get(0);
                    //反审核
                	unauditOperation(row,matchRelation,srcMatchRelationList,matchConfig);
                    break;
                default:break;
            }
        }
    }

	/**
	 * @category 审核操作
	 * @param row					单据行
	 * @param matchRelation         源匹配关系
	 * @param matchConfig           匹配配置表
	 */
	private void auditOperation(DynamicObject row,DynamicObject matchRelation,DynamicObject matchConfig,String number,long id,long entryId) {
		//获取配置表的匹配数量key
		String qtyName = matchConfig.getString("yem_qtyfiledkeys");
		// When the row quantity is at or above the relation's yem_newmatchqty, the whole relation
		// is re-pointed to this bill row and its quantities stay unchanged.
		qtyName = qtyName.substring(qtyName.indexOf(".") + 1);
		//源匹配关系的新匹配数量
		BigDecimal newmatchqty = matchRelation.getBigDecimal("yem_newmatchqty");
		//当前单的匹配数量
		BigDecimal qty = row.getBigDecimal(qtyName);
		//当前单据的匹配数量 大于等于 新匹配数量
		if (qty.compareTo(newmatchqty) >= 0) {
			//正向修改匹配关系
			DynamicObject newMatchRelation = relationshipPositiveModification(matchRelation, matchConfig, null,number,id,entryId);
	        //保存源匹配关系
	        OperationResult result = OperationServiceHelper.executeOperate("save", "yem_pa_matchrelation", new DynamicObject[]{newMatchRelation}, OperateOption.create());
			//保存操作的结果
			if(!result.isSuccess()){
				throw new KDBizException(String.format("采销匹配关系: %s，修改异常", newMatchRelation.getString("billno")));
			}
			
		} else {//当前单据的匹配数量 小于 新匹配数量
			//拆分两行
			DynamicObject copyMatchRelation = BusinessDataServiceHelper.newDynamicObject("yem_pa_matchrelation");
			// In the split case, for example with yem_newmatchqty 10 and row qty 4, the copy gets
			// 4 and points at this bill row, while the original keeps 6 on its old procurement
			// link.
			DynamicObjectUtils.copy(matchRelation,copyMatchRelation);
			
			// The copy is given its own billno from the code rule evaluated for the current
			// organisation.
			CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule("yem_pa_matchrelation", copyMatchRelation, String.valueOf(YEM.getCurrentOrgId()));
			copyMatchRelation.set("billno", CodeRuleServiceHelper.getNumber(codeRule, copyMatchRelation));
			
			//源匹配关系的可用数量扣减本单的匹配数量
			matchRelation.set("yem_newmatchqty", newmatchqty.subtract(qty));
			// Both quantity fields are set to the remainder. The copy is saved first, and the
			// original is saved only if that save succeeds.
			matchRelation.set("yem_matchqty", newmatchqty.subtract(qty));
			
			//正向修改匹配关系
			DynamicObject newCopyMatchRelation = relationshipPositiveModification(copyMatchRelation, matchConfig, qty,number,id,entryId);
	        //保存匹配关系
			OperationResult result = OperationServiceHelper.executeOperate("save", "yem_pa_matchrelation", new DynamicObject[]{newCopyMatchRelation}, OperateOption.create());
			//保存操作的结果
			if(!result.isSuccess()){
				throw new KDBizException(String.format("采销匹配关系: %s，修改异常", matchRelation.getString("billno")));
			}
	        //保存源匹配关系
	        result = OperationServiceHelper.executeOperate("save", "yem_pa_matchrelation", new DynamicObject[]{matchRelation}, OperateOption.create());
			//保存操作的结果
			if(!result.isSuccess()){
				throw new KDBizException(String.format("采销匹配关系: %s，修改异常", matchRelation.getString("billno")));
			}
		}
	}
	
	/**
	 * @category 正向匹配关系修改
	 * @param matchRelation         源匹配关系
	 * @param matchConfig           匹配配置表
	 * @param qty			采购合同行的拆分数量
	 */
    private DynamicObject relationshipPositiveModification(DynamicObject matchRelation,DynamicObject matchConfig,BigDecimal qty,String number,long id,long entryId) {
    	
    	//若是拆分行的
        if(qty != null) {
        	//修改匹配数量
        	matchRelation.set("yem_newmatchqty", qty);
        	//修改匹配数量
        	matchRelation.set("yem_matchqty", qty);
        }
        //匹配时间
        matchRelation.set("yem_matchtime", new Date());
        //业务节点
        matchRelation.set("yem_businessnode_p", matchConfig.getDynamicObject("yem_inventorynode"));
        //记录修改前的采购单据信息
        DynamicObject procureConfig = matchRelation.getDynamicObject("yem_procurebill");
        // The old procurement link is captured before it is overwritten, because it becomes the
        // new history row and the src fields.
        String procurebillno = matchRelation.getString("yem_procurebillno");
        long procurebillid = matchRelation.getLong("yem_procurebillid");
        long procurebillrowid = matchRelation.getLong("yem_procurebillrowid");
        //采购订单单据类型
        matchRelation.set("yem_procurebill", matchConfig);
        //采购订单编号
        matchRelation.set("yem_procurebillno", number);
        //采购订单单据id
        matchRelation.set("yem_procurebillid", id);
        //采购订单行id
        matchRelation.set("yem_procurebillrowid", entryId);
        //传递流程节点分录
        DynamicObjectCollection cxjcEntry = matchRelation.getDynamicObjectCollection("yem_pa_cxppgx_cxjc");
        // Each audit appends exactly one history row. The entry therefore works as a stack that
        // relationshipReverseModification pops from the end.
        DynamicObject newRow = cxjcEntry.addNew();
        //源单单据编码
        newRow.set("yem_srcbillkey_p_j", procureConfig.getString("number"));
        //源单单据编号
        newRow.set("yem_srcbillno_p_j", procurebillno);
        //源单单据id
        newRow.set("yem_srcbillid_p_j", procurebillid);
        //源单单据分录id
        newRow.set("yem_srcbillentryid_p_j", procurebillrowid);
        //源单单据类型
        newRow.set("yem_procurebill_j", procureConfig);
        //最新一条源单关系
        matchRelation.set("yem_srcbillkey_p", procureConfig.getString("number"));
        // The src fields mirror the link just pushed, so after an audit they name the procurement
        // side the relation had before.
        matchRelation.set("yem_srcbillno_p", procurebillno);
        matchRelation.set("yem_srcbillid_p", procurebillid);
        matchRelation.set("yem_srcbillentryid_p", procurebillrowid);
		return matchRelation;
	}

	/**
	 * @category 反审核操作
	 * @param row                   单据行
	 * @param matchRelation         销售采购匹配关系
	 * @param matchRelationList     采购销售匹配关系
	 * @param matchConfig           匹配配置表
	 */
	private void unauditOperation(DynamicObject row,DynamicObject matchRelation,List<DynamicObject> matchRelationList,DynamicObject matchConfig) {
	    //获取配置表的匹配数量key
	    String qtyName = matchConfig.getString("yem_qtyfiledkeys");
	    qtyName = qtyName.substring(qtyName.indexOf(".")+1);
		BigDecimal newmatchqty = matchRelation.getBigDecimal("yem_newmatchqty");
		BigDecimal qty = row.getBigDecimal(qtyName);
		DynamicObjectCollection cxjcEntry = matchRelation.getDynamicObjectCollection("yem_pa_cxppgx_cxjc");
		// A relation with no history rows has no earlier link to restore and is left untouched.
		if(cxjcEntry.isEmpty()) {
			//为空,没有上级关系 不处理
			return;
		}
		//只保留同一销售行的采购销售关系
		long saleBillRowId = matchRelation.getLong("yem_salebillrowid");
		// Relations of the source line are narrowed to the sales row of the relation being
		// rewound, so quantity is merged back only within that sales row.
		matchRelationList = matchRelationList.stream().filter(single -> single.getLong("yem_salebillrowid") == saleBillRowId).collect(Collectors.toList());
		// When the source row still has an open relation to the same sales row, which is the split
		// case, this row's quantity is merged back into it and the split copy is deleted instead of
		// being rewound.
		if(!matchRelationList.isEmpty()) {
			//获取新匹配数等于当前采购入库数的行
			DynamicObject srcmatchRelationNew = matchRelationList.stream().filter(single -> single.getBigDecimal("yem_newmatchqty").compareTo(qty) == 0).findFirst().orElse(null);
			DynamicObject srcMatchRelation = null;
			if(YEM.isEmpty(srcmatchRelationNew)) {
				srcMatchRelation = matchRelationList.get(0);
			}else {
				srcMatchRelation = srcmatchRelationNew;
			}
			// For example, a sibling holding 6 and a rewound relation of 4 give 10 on the sibling.
			// The rewound relation is then deleted, which undoes the split made at audit.
			BigDecimal srcNewmatchqty = srcMatchRelation.getBigDecimal("yem_newmatchqty");
			//新匹配数加上销售采购关系的新匹配数
			srcMatchRelation.set("yem_newmatchqty", srcNewmatchqty.add(newmatchqty));
			srcMatchRelation.set("yem_matchqty", srcNewmatchqty.add(newmatchqty));
			//保存源匹配关系
			OperationResult result = OperationServiceHelper.executeOperate("save", "yem_pa_matchrelation", new DynamicObject[]{srcMatchRelation}, OperateOption.create());
			//保存操作的结果
			if(!result.isSuccess()){
				throw new KDBizException(String.format("采销匹配关系: %s，修改异常", srcMatchRelation.getString("billno")));
			}
			//删除销售采购关系行
			result = OperationServiceHelper.executeOperate("delete", "yem_pa_matchrelation", new DynamicObject[] { matchRelation }, OperateOption.create());
			//删除操作的结果
			if (!result.isSuccess()) {
				throw new KDBizException(String.format("采销匹配关系: %s，删除异常", matchRelation.getString("billno")));
			}
		}else {
			//反向修改匹配关系
			DynamicObject newMatchRelation = relationshipReverseModification(matchRelation);
	        //保存源匹配关系
			OperationResult result = OperationServiceHelper.executeOperate("save", "yem_pa_matchrelation", new DynamicObject[] { newMatchRelation }, OperateOption.create());
			//保存操作的结果
			if (!result.isSuccess()) {
				throw new KDBizException(String.format("采销匹配关系: %s，修改异常", newMatchRelation.getString("billno")));
			}
		}
	}
	
	/**
	 * @category 反向匹配关系修改
	 * @param matchRelation  当前匹配关系行
	 */
    private DynamicObject relationshipReverseModification(DynamicObject matchRelation) {
        //匹配时间
        matchRelation.set("yem_matchtime", new Date());
        //传递流程节点分录
        DynamicObjectCollection cxjcEntry = matchRelation.getDynamicObjectCollection("yem_pa_cxppgx_cxjc");
        //获取最后一行 并删除
        DynamicObject lastRow = cxjcEntry.get(cxjcEntry.size()-1);
        // The last history row is removed, and its link is written back as the procurement side.
        cxjcEntry.remove(lastRow);
        //采购
        DynamicObject procurebill = lastRow.getDynamicObject("yem_procurebill_j");
        String srcbillno = lastRow.getString("yem_srcbillno_p_j");
        long srcbillid = lastRow.getLong("yem_srcbillid_p_j");
        long srcbillentryid = lastRow.getLong("yem_srcbillentryid_p_j");
        //采购订单单据类型
        matchRelation.set("yem_procurebill", procurebill);
        //采购订单编号
        matchRelation.set("yem_procurebillno", srcbillno);
        //采购订单单据id
        matchRelation.set("yem_procurebillid", srcbillid);
        //采购订单行id
        matchRelation.set("yem_procurebillrowid", srcbillentryid);
        //业务节点
        procurebill = BusinessDataServiceHelper.loadSingle(procurebill.getPkValue(),procurebill.getDynamicObjectType().getName());
        matchRelation.set("yem_businessnode_p", procurebill.getDynamicObject("yem_inventorynode"));
        //源单关系修改
        //判断之前关系
        if ((cxjcEntry.size() - 1) >= 0) {
        	// After the pop, the new last history row, if any, becomes the src link. For example,
        	// history A,B pops B so that procurement is B and src is A. History A alone pops A so
        	// that procurement is A and the src fields are cleared.
        	DynamicObject lastBeforeRow = cxjcEntry.get(cxjcEntry.size() - 1);
            matchRelation.set("yem_srcbillkey_p", lastBeforeRow.getString("yem_srcbillkey_p_j"));
            matchRelation.set("yem_srcbillno_p", lastBeforeRow.getString("yem_srcbillno_p_j"));
            matchRelation.set("yem_srcbillid_p", lastBeforeRow.getLong("yem_srcbillid_p_j"));
            matchRelation.set("yem_srcbillentryid_p", lastBeforeRow.getLong("yem_srcbillentryid_p_j"));
		} else {
			matchRelation.set("yem_srcbillkey_p", null);
	        matchRelation.set("yem_srcbillno_p", null);
	        matchRelation.set("yem_srcbillid_p", null);
	        matchRelation.set("yem_srcbillentryid_p", null);
		}
        
		return matchRelation;
	}
    
    /**
	 * @category 采购销售匹配关系查询
	 * @param isPur			是否采购方向
	 * @param billkey		单据标识
	 * @param billId		单据ID
	 * @param billEntryId	行ID
	 * @return
	 */
	private List<DynamicObject> queryMatchRelation(Boolean isPur,String billkey,Long billId,Long billEntryId) {
		//新匹配数量需要大于等于0
		QFilter filter = new QFilter("yem_newmatchqty", ">=", BigDecimal.ZERO);
		//采购方向
		if(isPur) {
			// Each criterion is added only when its argument is non-empty, so an empty key or id
			// widens the query instead of matching nothing.
			if(YEM.isNotEmpty(billkey)) {
				filter = filter.and(new QFilter("yem_procurebill.number", "=", billkey));
			}
			if(YEM.isNotEmpty(billId)) {
				filter = filter.and(new QFilter("yem_procurebillid", "=", billId));
			}
			if(YEM.isNotEmpty(billEntryId)) {
            	filter = filter.and(new QFilter("yem_procurebillrowid", "=", billEntryId));
			}
		}else {//销售方向
			if(YEM.isNotEmpty(billkey)) {
				filter = filter.and(new QFilter("yem_salebill.number", "=", billkey));
			}
			if(YEM.isNotEmpty(billId)) {
				filter = filter.and(new QFilter("yem_salebillid", "=", billId));
			}
			if(YEM.isNotEmpty(billEntryId)) {
				filter = filter.and(new QFilter("yem_salebillrowid", "=", billEntryId));
			}
		}
        String selectfields = DynamicObjectUtil.getSelectfields("yem_pa_matchrelation", false);
        // The select list includes the yem_pa_cxppgx_cxjc entry fields, which the audit push and
        // the unaudit pop both read from the loaded relations.
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields,"yem_pa_matchrelation", "yem_pa_cxppgx_cxjc");
	    DynamicObject[] result = BusinessDataServiceHelper.load("yem_pa_matchrelation", selectfields, new QFilter[]{filter});
	    // The returned list is backed by the loaded array. Callers only stream, filter and
	    // reassign it, and never add or remove elements.
	    return Arrays.asList(result);
	}
    
}
