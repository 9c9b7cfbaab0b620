/*
 * On audit, makes sure each vehicle archive has a matching plate record in yem_lg_carno, keyed by
 * the province name followed by the vehicle number. An existing record is re-enabled and a missing
 * one is built. All of these go through a single "save" operation, and if that fails the audit is
 * cancelled. On unaudit, each matching plate record gets enable "0" and is saved directly.
 * onPreparePropertys adds the two fields that getVehiclenumber reads, so they are present on the
 * entities handed to both branches.
 */
package yem.wm.lg.trade.vehiclefile.opplugin.op;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class VehiclefileOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Both keys are read by getVehiclenumber in the audit and unaudit branches; without them
        // the combined plate number would be built from missing values.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("yem_provincialcode");
        fieldKeys.add("yem_vehiclenumber");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        switch (operationKey) {
            // 审核
            case "audit":
                // Holds both re-enabled existing records and newly built ones, so that one save
                // operation covers the whole batch.
                List<DynamicObject> list = new ArrayList<>();
                for (DynamicObject dataEntity : dataEntities) {
                    // The entity type name is written into yem_vehicletype on any plate record
                    // built for this archive.
                    String name = dataEntity.getDataEntityType().getName();
                    // For example, a province named "P" and a number "A123" give "PA123", and the
                    // lookup below matches on exactly that string.
                    String vehiclenumber = getVehiclenumber(dataEntity, "yem_provincialcode", "yem_vehiclenumber");
                    // 车牌号存在则改启用为 1 否则保存一个车牌号对象
                    DynamicObject carno = BusinessDataServiceHelper.loadSingle("yem_lg_carno", new QFilter[]{
                            new QFilter("number", "=", vehiclenumber)
                    });

                    // When no record exists, getCarno builds a new one with enable already "1" and
                    // appends it to list itself, so nothing more is added here.
                    if (null == carno) {
                        // getCarno 已将新车牌号加入列表
                        getCarno(vehiclenumber, name, dataEntity, list);
                    } else {
                        // 启用状态修改
                        carno.set("enable", "1");
                        list.add(carno);
                    }

                }
                // Every archive adds exactly one record, so the list is empty only when the
                // operation has no data entities.
                if (list.size() > 0) {
                    // A failed save cancels the audit with the save operation's own message, so
                    // archives are not audited without their plate records.
                    OperationResult result = OperationServiceHelper.executeOperate("save", "yem_lg_carno", list.toArray(new DynamicObject[0]), OperateOption.create());
                    if (!result.isSuccess()) {
                        e.setCancel(true);
                        e.setCancelMessage(result.getMessage());
                    }
                }
                break;
            // 反审核
            case "unaudit":
                // 将车牌号启用状态改为非启用
                deleteCarno(dataEntities);
                break;
            default:
                break;
        }

    }

    /**
     * Nothing is deleted here: matching plate records are only marked enable "0" and saved, and
     * archives without a record are skipped.
     */
    private void deleteCarno(DynamicObject[] dataEntities) {
        List<DynamicObject> list = new ArrayList<>();
        DynamicObjectType type = null;
        for (DynamicObject dataEntity : dataEntities) {
            String vehiclenumber = getVehiclenumber(dataEntity, "yem_provincialcode", "yem_vehiclenumber");
            DynamicObject carno = BusinessDataServiceHelper.loadSingle("yem_lg_carno", new QFilter("number", "=", vehiclenumber).toArray());
            if (null == carno) {
                continue;
            }
            // 修改启用状态
            carno.set("enable", "0");
            list.add(carno);
            // The type is taken from the first loaded record; every record comes from
            // yem_lg_carno, so one type serves the whole batch.
            if (null == type) {
                type = carno.getDynamicObjectType();
            }
        }

        // type stays null when no archive has a plate record, and then nothing is saved.
        if (type != null) {
            // Unlike audit, this saves directly rather than through the "save" operation, so no
            // operation result is checked.
            SaveServiceHelper.save(type, list.toArray());
        }
    }

    /**
     * Returns the province's localized name followed by the vehicle number string, with an empty
     * prefix when no province is set.
     */
    public static String getVehiclenumber(DynamicObject dataEntity, String yemProvincialcode, String yemVehiclenumber) {
        DynamicObject provincialCodeObj = dataEntity.getDynamicObject(yemProvincialcode);
        String provincialcode = null != provincialCodeObj ? provincialCodeObj.getLocaleString("name").getLocaleValue() : "";
        return provincialcode + dataEntity.getString(yemVehiclenumber);
    }

    /**
     * Builds an unsaved plate record with status "C" and enable "1", linked back to the archive
     * and using the combined plate as both number and name, then appends it to the caller's list
     * and returns it.
     */
    public static DynamicObject getCarno(String yemVehiclenumber, String name, DynamicObject dataEntity, List<DynamicObject> list) {
        DynamicObject carno = BusinessDataServiceHelper.newDynamicObject("yem_lg_carno");
        carno.set("status", "C");
        carno.set("enable", "1");
        carno.set("yem_vehicletype", name);
        carno.set("yem_vehiclearchive", dataEntity);
        carno.set("number", yemVehiclenumber);
        carno.set("name", yemVehiclenumber);
        list.add(carno);
        return carno;
    }
}
