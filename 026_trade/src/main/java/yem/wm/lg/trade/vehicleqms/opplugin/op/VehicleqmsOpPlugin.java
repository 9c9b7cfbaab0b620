/*
 * Keeps the yem_lg_clda_clzjjl entry of a vehicle archive in step with inspection records. On
 * submit, it appends a row referencing the inspection; on disable, it removes every row
 * referencing it. Each archive is reloaded and saved through the "save" operation inside the
 * inspection's transaction. A failed save throws KDBizException, which aborts the inspection
 * operation. Inspections without a group archive are skipped.
 */
package yem.wm.lg.trade.vehicleqms.opplugin.op;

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

public class VehicleqmsOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Requests the field list DynamicObjectUtil builds for this bill type, which supplies the
        // group reference and primary key read below.
        e.getFieldKeys().addAll(DynamicObjectUtil.addFieldKey(billEntityType.getName(),true));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] vehicleqmsEntities = e.getDataEntities();
        switch (e.getOperationKey()) {
            case "submit":
                for (DynamicObject vehicleqmsEntity : vehicleqmsEntities){
                    //更新车辆档案车辆检验记录
                    DynamicObject vehicle = vehicleqmsEntity.getDynamicObject("group");
                    if (vehicle != null){
                        //重新获取在事务中，分录未被删除的车辆档案
                        vehicle = BusinessDataServiceHelper.loadSingle(
                                vehicle.getPkValue(), "yem_lg_vehiclefile");
                        DynamicObjectCollection clzjEntry = vehicle.getDynamicObjectCollection("yem_lg_clda_clzjjl");
                        // No existing row is checked first, so each submit of the same inspection
                        // appends one more row.
                        DynamicObject clzjRow = clzjEntry.addNew();
                        Object clzj = vehicleqmsEntity.getPkValue();
                        clzjRow.set("yem_certificatenum", clzj);
                        OperationResult result = OperationServiceHelper.executeOperate("save",
                                "yem_lg_vehiclefile", new DynamicObject[]{vehicle}, OperateOption.create());
                        if (!result.isSuccess()) {
                            throw new KDBizException("反写车辆档案信息失败！");
                        }
                    }
                }
                break;
            case "disable":
                for (DynamicObject vehicleqmsEntity : vehicleqmsEntities){
                    //更新车辆档案车辆检验记录
                    DynamicObject vehicle = vehicleqmsEntity.getDynamicObject("group");
                    if (vehicle != null){
                        //重新获取在事务中，分录未被删除的车辆档案
                        vehicle = BusinessDataServiceHelper.loadSingle(
                                vehicle.getPkValue(), "yem_lg_vehiclefile");
                        DynamicObjectCollection clzjEntry = vehicle.getDynamicObjectCollection("yem_lg_clda_clzjjl");
                        // 倒序遍历，删除分录行时不跳过后续行
                        for (int i = clzjEntry.size() - 1; i >= 0; i--) {
                            DynamicObject row = clzjEntry.get(i);
                            // Rows are matched by comparing the inspection's primary key with the
                            // id of the inspection each row references; every matching row is
                            // removed.
                            if (vehicleqmsEntity.getPkValue().equals(row.get("yem_certificatenum.id"))) {
                                clzjEntry.remove(row);
                            }
                        }
                        OperationResult result = OperationServiceHelper.executeOperate("save", "yem_lg_vehiclefile",
                                new DynamicObject[]{vehicle}, OperateOption.create());
                        // The whole inspection operation is aborted if the archive cannot be
                        // saved.
                        if (!result.isSuccess()) throw new KDBizException("撤销反写车辆档案信息失败！");
                    }
                }
                break;
            // Other operations leave the archives untouched.
            default:
                break;
        }
    }
}
