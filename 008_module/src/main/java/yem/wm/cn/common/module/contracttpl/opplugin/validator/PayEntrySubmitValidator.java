/*
 * Blocks submission when the collection plan rows do not add up. For each bill with plan rows, it
 * checks that the rates total exactly 100 and that the amounts equal the contract total. Both
 * checks run independently, so a bill can receive two messages. Bills with an empty plan pass
 * untouched.
 */
package yem.wm.cn.common.module.contracttpl.opplugin.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

import yem.base.common.utils.BigDecimalUtils;

public class PayEntrySubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedData : dataEntities) {
            totalRate(extendedData);
        }
    }

    private void totalRate(ExtendedDataEntity extendedData){
        DynamicObject dataEntity = extendedData.getDataEntity();
        DynamicObjectCollection entryRows = dataEntity.getDynamicObjectCollection("yem_cng_paycollplan");
        if(entryRows.size()>0) {
        	
        	 //校验付款比例
            BigDecimal raprate = entryRows.stream().map(x -> x.getBigDecimal("yem_raprate")).reduce(BigDecimal.ZERO, BigDecimal::add);
            if (raprate.compareTo(BigDecimalUtils.one_handred) != 0) {
            	// Messages name the entry by its Simplified Chinese display name.
            	addMessage(extendedData, String.format("{%s}百分比之和必须为100", entryRows.getDynamicObjectType().getDisplayName().getLocaleValue_zh_CN()));
            }
            
            //校验收付款金额合计
            BigDecimal rapamt = entryRows.stream().map(x -> x.getBigDecimal("yem_rapamt")).reduce(BigDecimal.ZERO, BigDecimal::add);
            if (rapamt.compareTo(dataEntity.getBigDecimal("yem_amount")) != 0) {
            	addMessage(extendedData, String.format("{%s}收付款金额合计不等于合同总金额，请检查。", entryRows.getDynamicObjectType().getDisplayName().getLocaleValue_zh_CN()));
            }
        	
        }
        
    }
}
