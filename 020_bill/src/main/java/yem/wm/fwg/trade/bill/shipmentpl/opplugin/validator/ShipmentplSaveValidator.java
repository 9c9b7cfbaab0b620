/*
 * Rejects a save when any goods-detail row's quantity is below the total planned quantity of its
 * nested shipment-plan rows. validate reads the operation key once, then runs qtyValidate on every
 * data entity, which adds one message per offending row.
 */
package yem.wm.fwg.trade.bill.shipmentpl.opplugin.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ShipmentplSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        String key = this.getOperateKey();
        for (ExtendedDataEntity extendedData : this.getDataEntities()) {
            // Only the "save" key triggers checking; any other operation key adds no messages.
            switch (key) {
                case "save":
                    this.qtyValidate(extendedData);
                    break;
            }
        }
    }

    private void qtyValidate(ExtendedDataEntity extendedData) {
        DynamicObject dataEntity = extendedData.getDataEntity();
        //商品明细
        DynamicObjectCollection yem_materialentry = dataEntity.getDynamicObjectCollection("yem_fwg_fyjh_spxx");
        for (int i = 0; i < yem_materialentry.size(); i++) {
            DynamicObject materialentry = yem_materialentry.get(i);
            //发运计划分录
            DynamicObjectCollection collection = materialentry.getDynamicObjectCollection("yem_fwg_fyjh_fyjhfl");
            BigDecimal yem_qty = materialentry.getBigDecimal("yem_qty");
            // The sum starts at zero, so a row without plan rows passes unless its own quantity is
            // negative.
            BigDecimal qty = BigDecimal.ZERO;
            for (DynamicObject row : collection) {
                qty = qty.add(row.getBigDecimal("yem_planqty"));
            }
            // Equal totals pass; e.g. quantity 10 with plan rows 4 and 7 (sum 11) fails.
            if (yem_qty.compareTo(qty) < 0) {
                // i + 1 gives a 1-based row number, so index 0 is reported as row 1.
                this.addMessage(extendedData, String.format("商品明细第%s行，商品明细行数量小于{发运计划}数量之和，请检查！", i + 1));
            }
        }
    }
}
