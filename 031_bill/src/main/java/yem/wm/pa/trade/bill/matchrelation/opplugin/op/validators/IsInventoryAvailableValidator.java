/*
 * Blocks deleting a match-relation bill whose stock is still committed. On the delete operation,
 * each bill marked as computing is checked with MatchInventoryUtils.isAvailableInventory, and a
 * fatal error is added when that returns false.
 */
package yem.wm.pa.trade.bill.matchrelation.opplugin.op.validators;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

import yem.wm.pa.common.utils.MatchInventoryUtils;

/**
 * @Description: 库存是否可用
 */
public class IsInventoryAvailableValidator extends AbstractValidator {

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        // Every other operation passes without any check.
        if (!"delete".equals(operateKey)) {
            return;
        }
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            IsInventoryAvailable(dataEntity);
        }
    }

    private void IsInventoryAvailable(ExtendedDataEntity dataEntity) {
        DynamicObject entity = dataEntity.getDataEntity();
        boolean iscomputing = entity.getBoolean("yem_iscomputing");
        // Bills not marked as computing are deleted without the inventory check.
        if (!iscomputing) {
            return;
        }
        BigDecimal newmatchqty = entity.getBigDecimal("yem_newmatchqty");
        DynamicObject procurebill = entity.getDynamicObject("yem_procurebill");
        String procureKey = procurebill.getString("number");
        long procurebillid = entity.getLong("yem_procurebillid");
        long procurebillrowid = entity.getLong("yem_procurebillrowid");
        // The check is keyed by the procure bill's entity number plus the order id and row id, and
        // it receives the quantity this bill matched. yem_procurebill must be set on computing
        // bills, since its number is read directly.
        Boolean result = MatchInventoryUtils.isAvailableInventory(procureKey, procurebillid, procurebillrowid, newmatchqty);
        if (!result) {
            this.addFatalErrorMessage(dataEntity, "库存已被占用，删除冲销单失败！");
        }
    }
}
