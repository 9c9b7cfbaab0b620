/*
 * Save validator that, for each product row in entry yem_fwb_fyjh_spxx, sums yem_planqty over that
 * row's nested yem_fwb_fyjh_fyjhfl rows and rejects the row when yem_qty is below that sum.
 * Messages are added per bill and carry the one-based row number.
 */
package yem.wm.fwb.trade.bill.shipmentpl.opplugin.validator;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 发运计划行 保存校验器
 *
 */
public class ShipmentplSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        final String key = getOperateKey();
        for (ExtendedDataEntity extendedData : getDataEntities()) {
            // Only the save operation is checked; any other operation key passes with no messages.
            switch (key) {
                case "save":
                    // 校验商品明细数量不小于计划发运数量之和
                    qtyValidate(extendedData);

                    break;
                default:
                    break;
            }
        }
    }

    private void qtyValidate(ExtendedDataEntity extendedData) {
        DynamicObject dataEntity = extendedData.getDataEntity();

        // 单据体界面标识
        DynamicObjectCollection yem_materialentry = dataEntity.getDynamicObjectCollection("yem_fwb_fyjh_spxx");
        // An indexed loop lets the message report i + 1, so the first row shows as row 1.
        for (int i = 0; i < yem_materialentry.size(); i++) {
            // 商品明细明细行
            DynamicObject materialentry = yem_materialentry.get(i);
            // 发运计划分录
            DynamicObjectCollection yem_fwb_fyjh_fyjhfls = materialentry.getDynamicObjectCollection("yem_fwb_fyjh_fyjhfl");

            // 商品明细 数量
            BigDecimal yem_qty = materialentry.getBigDecimal("yem_qty");

            // 计划发运数量
            BigDecimal qty = BigDecimal.ZERO;

            // 计算 计划发运数量 之和
            for (DynamicObject yem_fwb_fyjh_fyjhfl : yem_fwb_fyjh_fyjhfls) {
                qty = qty.add(yem_fwb_fyjh_fyjhfl.getBigDecimal("yem_planqty"));
            }

            // For example, yem_qty 10 with planned rows of 4 and 7 gives a sum of 11, so compareTo
            // is negative and a message is added; equal amounts pass.
            if (yem_qty.compareTo(qty) < 0) {
                // 不允许小于
                this.addMessage(extendedData, String.format("商品明细第%s行，商品明细行数量小于{发运计划}数量之和，请检查！", i + 1));
            }

        }
    }
}
