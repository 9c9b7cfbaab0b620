// Stand-in for the host platform: saves rows into the in-memory store (saveOperate runs the save operation's plug-ins).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.operate.result.OperationResult;
import stubs.host.Operations;
import stubs.host.Store;

public class SaveServiceHelper {

    /** Plain save: each row (ids given where missing) is put in the store; no plug-ins run. */
    public static Object[] save(DynamicObject[] dataEntities) {
        if (dataEntities == null) {
            return new Object[0];
        }
        for (DynamicObject d : dataEntities) {
            if (d != null) {
                Store.put(d);
            }
        }
        return dataEntities;
    }

    public static Object[] save(DynamicObject[] dataEntities, OperateOption option) {
        return save(dataEntities);
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        DynamicObject[] rows = new DynamicObject[dataEntities.length];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = (DynamicObject) dataEntities[i];
        }
        return save(rows);
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject[] dataEntities, OperateOption option) {
        save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        save(new DynamicObject[]{dataEntity});
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        return saveOperate("save", entityName, dataEntities, option);
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities) {
        return saveOperate("save", entityName, dataEntities, OperateOption.create());
    }

    /** Runs the operation with its registered plug-ins (stubs.host.Operations). */
    public static OperationResult saveOperate(String opKey, String entityName, DynamicObject[] dataEntities,
            OperateOption option) {
        return Operations.execute(opKey, entityName, dataEntities, option);
    }
}
