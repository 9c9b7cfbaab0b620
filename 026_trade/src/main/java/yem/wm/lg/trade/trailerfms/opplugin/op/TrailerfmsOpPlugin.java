/*
 * Trailer dispatch audit makes sure a vehicle master record in yem_lg_carno exists for the plate
 * on each audited bill. onPreparePropertys loads the province-code and vehicle-number fields.
 * beforeExecuteOperationTransaction builds the plate from those fields with
 * VehiclefileOpPlugin.getVehiclenumber and looks it up by number. For each plate with no match, it
 * collects a new record from VehiclefileOpPlugin.getCarno and saves all of them in a single save
 * call before the audit transaction. If that save fails, the audit is cancelled.
 */
package yem.wm.lg.trade.trailerfms.opplugin.op;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

//挂车调度
public class TrailerfmsOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These are the two keys handed to getVehiclenumber below, so they must be loaded on the
        // data entities.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("yem_provincialcode");
        fieldKeys.add("yem_vehiclenumber");
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String operationKey=e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only audit has a case; every other operation key falls through with nothing done.
        switch (operationKey){
            case "audit":
                //存储车辆信息的List
                List<DynamicObject> list=new ArrayList<>();
                for (DynamicObject dataEntity : dataEntities) {
                    //获取当前界面的标识
                    String name=dataEntity.getDataEntityType().getName();
                    String vehiclenumber = yem.wm.lg.trade.vehiclefile.opplugin.op.VehiclefileOpPlugin.getVehiclenumber(dataEntity,"yem_provincialcode","yem_vehiclenumber");
                    //获取车辆资料标准信息，判断车辆信息是否存在
                    DynamicObject carno = BusinessDataServiceHelper.loadSingle("yem_lg_carno", new QFilter[]{new QFilter("number","=",vehiclenumber)});
                    if(null==carno){
                        // A record is built only when the lookup found nothing; existing vehicles
                        // are left as they are.
                        DynamicObject carnos=yem.wm.lg.trade.vehiclefile.opplugin.op.VehiclefileOpPlugin.getCarno(vehiclenumber,name,dataEntity,list);
                        list.add(carnos);
                    }
                }
                // The save runs only when at least one plate was new.
                if(list.size()>0){
                    OperationResult result = OperationServiceHelper.executeOperate("save", "yem_lg_carno", list.toArray(new DynamicObject[0]), OperateOption.create());
                    if(!result.isSuccess()){
                        // Cancelling with the save's own message stops the audit, so no bill is
                        // audited without its vehicle record.
                        e.setCancel(true);
                        e.setCancelMessage(result.getMessage());
                    }
                }
                break;
        }

    }
}
