/*
 * Writes accident details back to the vehicle file when an accident bill is audited, and withdraws
 * them when it is unaudited. onPreparePropertys widens the loaded fields so the transaction hook
 * can read the bill. For audit, beginOperationTransaction adds one accident row to the vehicle's
 * yem_lg_cldagl_sggl entry for each bill whose vehicle is found, copies the bill fields and loaded
 * goods into it, and saves the vehicle through the yem_lg_vehiclefile save operation. Unaudit
 * passes the bills to VehicleUtils.quashVehicle, keyed on yem_accidentid, which the audit path
 * fills with the bill id.
 */
package yem.wm.lg.trade.accident.opplugin.op;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;
import yem.wm.lg.common.utils.VehicleUtils;

public class AccidentOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds the field keys from DynamicObjectUtil.addFieldKey for this bill type, so the fields
        // read in the audit branch are part of the loaded data entities.
        e.getFieldKeys().addAll(DynamicObjectUtil.addFieldKey(this.billEntityType.getName(), true));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // The work runs in the transaction hook, so throwing KDBizException below stops the
        // operation for the batch.
        switch (e.getOperationKey()) {
            case "audit":
                // 反写车辆档案
                for (DynamicObject entity : e.getDataEntities()) {
                    // The vehicle is found from the yem_licenseplate field; a bill with no vehicle
                    // found is skipped without error.
                    DynamicObject vehicle = VehicleUtils.getVehicle(entity, "yem_licenseplate");
                    if (vehicle != null) {
                        DynamicObjectCollection sgglEntry = vehicle.getDynamicObjectCollection("yem_lg_cldagl_sggl");
                        // A new row is appended on every audit and is not matched against existing
                        // rows; yem_accidentid set below is what links it back to this bill.
                        DynamicObject sgglRow = sgglEntry.addNew();
                        sgglRow.set("yem_certificateno", entity.getString("yem_certificateno"));
                        DynamicObjectCollection loadedgoods = entity.getDynamicObjectCollection("yem_loadedgoods");
                        DynamicObjectCollection cargoinstalled = sgglRow.getDynamicObjectCollection("yem_cargoinstalled");
                        // Clears the new row's multi-select goods collection, then copies each
                        // loaded goods row into it, setting both the base data object and its
                        // primary key.
                        cargoinstalled.clear();
                        for (DynamicObject row : loadedgoods) {
                            DynamicObject newRow = cargoinstalled.addNew();
                            newRow.set("fbasedataid", row.getDynamicObject("fbasedataid"));
                            newRow.set("fbasedataid_id", row.getDynamicObject("fbasedataid").getPkValue());
                        }
                        sgglRow.set("yem_cargoinstalled", cargoinstalled);
                        sgglRow.set("yem_handlestatus", entity.get("yem_handlestatus"));
                        sgglRow.set("yem_liabilitydivision", entity.get("yem_liabilitydivision"));
                        sgglRow.set("yem_accidenttype", entity.getDynamicObject("yem_accidenttype"));
                        sgglRow.set("yem_accidentloc", entity.getString("yem_accidentloc"));
                        sgglRow.set("yem_accidentdate", entity.getDate("yem_accidentdate"));
                        sgglRow.set("yem_accidentlevel", entity.get("yem_accidentlevel"));
                        sgglRow.set("yem_accidentelapse", entity.getString("yem_accidentelapse"));
                        sgglRow.set("yem_accidentid", entity.getLong("id"));
                        // Saves the vehicle through its save operation rather than writing
                        // directly; any failed result throws and aborts the audit.
                        OperationResult result = OperationServiceHelper.executeOperate("save", "yem_lg_vehiclefile", new DynamicObject[]{vehicle}, OperateOption.create());
                        if (!result.isSuccess()) {
                            throw new KDBizException("反写车辆档案信息失败！");
                        }
                    }
                }
                break;
            case "unaudit":
                // Removes the rows whose yem_accidentid matches these bills from the vehicles
                // found by yem_licenseplate.
                VehicleUtils.quashVehicle(e.getDataEntities(), "yem_licenseplate", "yem_lg_cldagl_sggl", "yem_accidentid");
                break;
            default:
                break;
        }
    }
}
