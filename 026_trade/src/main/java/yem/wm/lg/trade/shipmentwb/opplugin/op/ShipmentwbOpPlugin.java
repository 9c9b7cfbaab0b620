/*
 * Operation plugin for the shipment workbench bill. Before the operation runs, it asks the
 * platform to load every field, including all entry fields, and then registers the
 * duplicate-vehicle validator.
 */
package yem.wm.lg.trade.shipmentwb.opplugin.op;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

import yem.base.common.utils.DynamicObjectUtil;
import yem.wm.lg.trade.shipmentwb.opplugin.validator.VehicleNonRepeatValidator;

public class ShipmentwbOpPlugin extends AbstractOperationServicePlugIn {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 预加载字段属性  true  预加载所有分录属性
        e.getFieldKeys().addAll(DynamicObjectUtil.addFieldKey(this.billEntityType.getName(),true));

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator itself checks only the submit operation, so other operations pass through
        // it unchecked.
        e.addValidator(new VehicleNonRepeatValidator());
    }
}
