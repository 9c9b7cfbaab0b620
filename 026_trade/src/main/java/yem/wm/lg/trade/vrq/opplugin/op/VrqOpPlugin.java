/*
 * Copies the items issued on a vehicle requisition bill into the yem_lg_cldagl_czsbgl entry of its
 * vehicle file on audit, and takes them out again on unaudit. Both paths reload the referenced
 * vehicle file, edit the entry, and save it through the yem_lg_vehiclefile save operation,
 * throwing a KDBizException when that save fails. Rows are tied to their bill by the bill id
 * stored in yem_vrqid, which quashVehicle uses to find them.
 */
package yem.wm.lg.trade.vrq.opplugin.op;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;

/**
 * 审核时反写车辆档案设备分录，反审核时撤销反写
 **/
public class VrqOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads every field of whatever bill type this plugin is bound to, taken from
        // billEntityType rather than a fixed key, so the issue entry and its columns are present.
        e.getFieldKeys().addAll(DynamicObjectUtil.addFieldKey(this.billEntityType.getName(), true));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        // Operations other than audit and unaudit pass through the switch with no effect.
        switch (args.getOperationKey()) {
            case "audit": {
                // 将领用信息分录逐行追加到车辆档案的设备分录，并保存车辆档案
                for (DynamicObject entity : args.getDataEntities()) {
                    DynamicObject vehicle = entity.getDynamicObject("yem_vehiclefile");
                    if (vehicle != null) {
                        // The reference on the bill is replaced by a full load of the vehicle file
                        // by primary key, so the entry rows exist and the object can be saved.
                        vehicle = BusinessDataServiceHelper.loadSingle(vehicle.getPkValue(), vehicle.getDataEntityType().getName());
                        DynamicObjectCollection lyxxEntry = entity.getDynamicObjectCollection("yem_lg_czsply_lyxx");
                        DynamicObjectCollection czsbglEntry = vehicle.getDynamicObjectCollection("yem_lg_cldagl_czsbgl");
                        // An empty issue entry adds nothing and skips the save.
                        if (!lyxxEntry.isEmpty()) {
                            for (DynamicObject lyxxRow : lyxxEntry) {
                                DynamicObject czsbglRow = czsbglEntry.addNew();
                                czsbglRow.set("yem_material", lyxxRow.getDynamicObject("yem_material"));
                                // yem_materialtype is copied with get, so whatever value type the
                                // field holds passes through unchanged.
                                czsbglRow.set("yem_materialtype", lyxxRow.get("yem_materialtype"));
                                czsbglRow.set("yem_unit", lyxxRow.getDynamicObject("yem_unit"));
                                czsbglRow.set("yem_recipient", lyxxRow.getDynamicObject("yem_recipient"));
                                czsbglRow.set("yem_quantity", lyxxRow.getBigDecimal("yem_quantity"));
                                // The actual usage date of the issue line becomes the row's
                                // receive time.
                                czsbglRow.set("yem_receivetime", lyxxRow.getDate("yem_actualusagedate"));
                                czsbglRow.set("yem_currentstatus", lyxxRow.getString("yem_currentstatus"));
                                czsbglRow.set("yem_equipmentdesc", lyxxRow.getString("yem_equipmentdesc"));
                                czsbglRow.set("yem_equipmentremark", lyxxRow.getString("yem_equipmentremark"));
                                // Every row gets the bill id, so a bill with three issue lines
                                // adds three rows sharing the same yem_vrqid.
                                czsbglRow.set("yem_vrqid", entity.getLong("id"));
                            }
                            // The vehicle file is saved once per bill, after all its lines are
                            // added; a failure throws and stops the audit.
                            OperationResult result = OperationServiceHelper.executeOperate("save", "yem_lg_vehiclefile",
                                    new DynamicObject[]{vehicle},
                                    OperateOption.create());
                            if (!result.isSuccess()) {
                                throw new KDBizException("反写车辆档案信息失败！");
                            }
                        }
                    }
                }
                break;
            }
            case "unaudit": {
                quashVehicle(args.getDataEntities());
                break;
            }
        }
    }

    /**
     * 撤销反写车辆档案信息
     */
    private void quashVehicle(DynamicObject[] dataEntities) {
        for (DynamicObject entity : dataEntities) {
            DynamicObject vehicle = entity.getDynamicObject("yem_vehiclefile");
            if (vehicle != null) {
                vehicle = BusinessDataServiceHelper.loadSingle(vehicle.getPkValue(), vehicle.getDataEntityType().getName());
                DynamicObjectCollection wxbyglEntry = vehicle.getDynamicObjectCollection("yem_lg_cldagl_czsbgl");
                // Matching rows are first collected into a list and removed afterwards, so the
                // entry is not changed while the stream reads it. Every row whose yem_vrqid equals
                // the bill id is removed; for example, all three rows written for a three-line
                // bill.
                List<DynamicObject> collectEntry = wxbyglEntry.stream()
                        .filter(wxbyglRow -> Objects.equals(wxbyglRow.getLong("yem_vrqid"), entity.getLong("id")))
                        .collect(Collectors.toList());
                for (DynamicObject row : collectEntry) {
                    wxbyglEntry.remove(row);
                }
                // The vehicle file is saved even when no row matched, and a failed save throws
                // with its own message.
                OperationResult result = OperationServiceHelper.executeOperate("save", "yem_lg_vehiclefile",
                        new DynamicObject[]{vehicle},
                        OperateOption.create());

                if (!result.isSuccess()) {
                    throw new KDBizException("撤销反写车辆档案信息失败！");
                }
            }
        }
    }
}
