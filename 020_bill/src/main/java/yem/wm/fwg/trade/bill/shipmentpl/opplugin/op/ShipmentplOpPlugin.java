/*
 * Shipment plan operation plugin: it adds quantity, material and planned-quantity fields to the
 * operation's loaded data and registers the save validator that runs on that data.
 */
package yem.wm.fwg.trade.bill.shipmentpl.opplugin.op;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

import yem.wm.fwg.trade.bill.shipmentpl.opplugin.validator.ShipmentplSaveValidator;

/**
 * (发运计划)单据操作插件
 */
public class ShipmentplOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields that are not added here are not loaded for the operation, so the validator could
        // not read them.
        List<String> fieldKeys = e.getFieldKeys();
        // 操作需加载的字段
        fieldKeys.add("yem_qty");
        fieldKeys.add("yem_material");
        fieldKeys.add("yem_planqty");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ShipmentplSaveValidator());
    }

}
