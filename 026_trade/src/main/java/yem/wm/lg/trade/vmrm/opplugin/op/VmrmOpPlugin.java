/*
 * Writes vehicle maintenance and repair bills into the yem_lg_cldagl_wxbygl entry of the vehicle
 * file they name. On audit, beginOperationTransaction appends one row per bill, tags it with the
 * bill id in yem_vmrmid, and saves the vehicle file. On unaudit, it hands the bills to
 * VehicleUtils.quashVehicle with the same entry and link field, so the tagged rows can be found
 * again.
 */
package yem.wm.lg.trade.vmrm.opplugin.op;

import java.util.Date;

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

public class VmrmOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads every field of yem_lg_vmrm, so all values copied on audit are present.
        e.getFieldKeys().addAll(DynamicObjectUtil.addFieldKey("yem_lg_vmrm", true));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] vmrmEntities = e.getDataEntities();
        switch (e.getOperationKey()) {
            case "audit": {
                for (DynamicObject vmrmEntity : vmrmEntities) {
                    // The vehicle comes from VehicleUtils.getVehicle using the bill's plate number
                    // field. A null result leaves the bill without a row and raises no error.
                    DynamicObject vehicle = VehicleUtils.getVehicle(vmrmEntity, "yem_vehiclecardno");
                    // 如果不为空，直接反写车辆档案-维修保养分录
                    if (vehicle != null) {
                        DynamicObjectCollection wxbyglEntry = vehicle.getDynamicObjectCollection("yem_lg_cldagl_wxbygl");
                        DynamicObject wxbyglRow = wxbyglEntry.addNew();
                        // 司机
                        DynamicObject driver = vmrmEntity.getDynamicObject("yem_driver");
                        wxbyglRow.set("yem_driver", driver);
                        // 维修日期
                        Date repairdate = vmrmEntity.getDate("yem_repairdate");
                        wxbyglRow.set("yem_repairdate", repairdate);
                        // 维修原因
                        String repairreason = vmrmEntity.getString("yem_repairreason");
                        wxbyglRow.set("yem_repairreason", repairreason);
                        // 维修工厂
                        DynamicObject repairfactory = vmrmEntity.getDynamicObject("yem_repairfactory");
                        wxbyglRow.set("yem_repairfactory", repairfactory);
                        // 完成日期
                        Date finishdate = vmrmEntity.getDate("yem_finishdate");
                        wxbyglRow.set("yem_finishdate", finishdate);
                        // 验证人员
                        DynamicObject verifyperson = vmrmEntity.getDynamicObject("yem_verifyperson");
                        wxbyglRow.set("yem_verifyperson", verifyperson);
                        // 维修结果
                        DynamicObject repairresult = vmrmEntity.getDynamicObject("yem_repairresult");
                        wxbyglRow.set("yem_repairresult", repairresult);
                        // 备注
                        String remark = vmrmEntity.getString("yem_remark");
                        wxbyglRow.set("yem_remark", remark);
                        // 车辆维修/保养申请ID
                        wxbyglRow.set("yem_vmrmid", vmrmEntity.getLong("id"));
                        // Each vehicle is saved as soon as its row is added, one save per bill. A
                        // failed save throws, which ends the audit inside the transaction.
                        OperationResult result = OperationServiceHelper.executeOperate("save", "yem_lg_vehiclefile",
                                new DynamicObject[]{vehicle},
                                OperateOption.create());
                        if (!result.isSuccess()) {
                            throw new KDBizException("反写车辆档案信息失败！");
                        }
                    }
                }
                break;
            }
            case "unaudit": {
                // The undo uses the same plate field, entry key and link field that audit wrote,
                // so these three arguments must stay in step with the audit branch.
                VehicleUtils.quashVehicle(e.getDataEntities(), "yem_vehiclecardno", "yem_lg_cldagl_wxbygl", "yem_vmrmid");
                break;
            }
            // Other operations leave vehicle files untouched.
            default:
                break;
        }

    }
}
