/*
 * Operation plugin for shipment plan rows that loads the quantity, material and planned-quantity
 * fields and registers the save validator that checks them.
 */
package yem.wm.fwb.trade.bill.shipmentpl.opplugin.op;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

import yem.wm.fwb.trade.bill.shipmentpl.opplugin.validator.ShipmentplSaveValidator;

/**
 * 发运计划行-业务操作插件
 */
public class ShipmentplOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 加载校验所需字段
        List<String> fieldKeys = e.getFieldKeys();
        // The validator reads these fields from the entities, so they are listed here to be loaded
        // for the operation.
        fieldKeys.add("yem_qty");
        fieldKeys.add("yem_material");
        fieldKeys.add("yem_planqty");

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 保存校验器
        // 数量不能小于计划发运数量之和
        e.addValidator(new ShipmentplSaveValidator());
    }
}
