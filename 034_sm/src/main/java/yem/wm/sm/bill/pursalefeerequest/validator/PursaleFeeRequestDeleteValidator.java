/*
 * Rejects deleting any bill whose yem_jsgl_fysj_fpxx entry holds rows. It relies on the delete
 * operation plugin having loaded that entry.
 */
package yem.wm.sm.bill.pursalefeerequest.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 费用请款单 删除前校验
 */
public class PursaleFeeRequestDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity entity:dataEntities ) {
            DynamicObject dataEntity = entity.getDataEntity();
            DynamicObjectCollection yem_jsgl_fysj_fpxx = dataEntity.getDynamicObjectCollection("yem_jsgl_fysj_fpxx");
            // A null or empty entry lets the bill pass. Any non-empty entry adds exactly one
            // message per bill, however many rows it has.
            if (yem_jsgl_fysj_fpxx != null && yem_jsgl_fysj_fpxx.size() > 0){
                this.addMessage(entity,"发票信息存在数据，无法删除！");
            }
        }
    }
}
