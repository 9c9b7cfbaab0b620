/*
 * Rejects each statement whose yem_isfinalsett is "B" and whose yem_sm_salesse_ckxx entry holds at
 * least one row, adding a message against that record; records with any other flag value, or with
 * a null or empty entry, pass.
 */
package yem.wm.sm.bill.salesstatem.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class SalesStatemValidator extends AbstractValidator {

    @Override
    public void validate() {
    	ExtendedDataEntity[] dataEntities = this.getDataEntities();
    	 for(ExtendedDataEntity dataEntitie : dataEntities) {
    		 DynamicObject dataEntity = dataEntitie.getDataEntity();
 			 String yem_isfinalsett = dataEntity.getString("yem_isfinalsett");  //是否终结
 			 if("B".equals(yem_isfinalsett)) {
 				 DynamicObjectCollection yem_sm_ckxxCol = dataEntity.getDynamicObjectCollection("yem_sm_salesse_ckxx");
 				 // With flag "B", a single outbound row is enough to block deletion.
 				 if(yem_sm_ckxxCol != null && yem_sm_ckxxCol.size() > 0) {
 					addMessage(dataEntitie, "出库信息已存在数据，无法删除此单！");
 				 }
 			 }
    	 }
    }
}
