/*
 * Shared helpers for the vehicle plugins: opening a modal form whose close calls back into a
 * plugin, finding a car status by name, and resolving a bill's plate field to its fully loaded
 * vehicle archive. quashVehicle uses getVehicle to undo write-backs: it removes the archive entry
 * rows whose id field matches each bill's id, then saves the archive through the save operation.
 * getEntryImportData collects sub-entry rows from an entry import, keyed by their ids. The class
 * holds no state, and each lookup queries the data service again.
 */
package yem.wm.lg.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * <p>
 * Description: 车辆管理公共方法（车辆档案反写、车辆状态、弹窗、分录导入数据）
 * </p>
 */
public class VehicleUtils {

    /**
     * @MethodName dialogBox
     * @Description 以模态方式弹出表单，关闭时回调到插件的 closedCallBack
     * @Param [formId 表单标识, actionId 回调标识, params 自定义参数（可为空）, showParameter 弹窗对象, plugin 当前插件]
     * @Return void
     **/
    public static void dialogBox(String formId, String actionId, Map<String, Object> params,
                                 FormShowParameter showParameter, AbstractFormPlugin plugin) {
        //打开表单所在页面
        showParameter.setFormId(formId);
        //弹出页面：模态
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        //自定义参数
        if (params != null) {
            // When params is null the call is skipped, so any custom params the caller already set
            // on showParameter remain.
            showParameter.setCustomParams(params);
        }
        //点击弹窗回调事件
        showParameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        //打开弹出窗体
        plugin.getView().showForm(showParameter);
    }

    /**
     * @MethodName getCarStatus
     * @Description 按名称获取车辆状态基础资料
     * @Param [name 车辆状态名称，如 注销、待运输]
     * @Return kd.bos.dataentity.entity.DynamicObject 未找到时为 null
     **/
    public static DynamicObject getCarStatus(String name) {
        // This is an exact match on the status name. Each call runs a new query, and the result is
        // null when no status matches.
        QFilter filter = new QFilter("name", "=", name);
        return BusinessDataServiceHelper.loadSingle("yem_lg_carstatus", new QFilter[]{filter});
    }

    /**
     * @MethodName getVehicle
     * @Description 由单据上的车牌号获取其车辆档案（含分录）
     * @Param [entity 单据, field 车牌号字段]
     * @Return kd.bos.dataentity.entity.DynamicObject 车牌号为空或未关联车辆档案时为 null
     **/
    public static DynamicObject getVehicle(DynamicObject entity, String field) {
        // The three lookups below each return null as soon as one link is missing: no plate on the
        // bill, no plate record for its key, or no archive on the plate.
        DynamicObject carno = entity.getDynamicObject(field);
        if (carno == null) {
            return null;
        }
        // 单据上的车牌号只带引用属性，重新加载以取得关联的车辆档案
        carno = BusinessDataServiceHelper.loadSingle("yem_lg_carno", new QFilter[]{new QFilter("id", "=", carno.getPkValue())});
        if (carno == null) {
            return null;
        }
        // A plate record without an archive ends here with null. quashVehicle then skips that
        // bill, and no save runs.
        DynamicObject vehiclearchive = carno.getDynamicObject("yem_vehiclearchive");
        if (vehiclearchive == null) {
            return null;
        }
        // 加载完整的车辆档案，反写时需要其分录
        return BusinessDataServiceHelper.loadSingle("yem_lg_vehiclefile", new QFilter[]{new QFilter("id", "=", vehiclearchive.getPkValue())});
    }

    /**
     * @MethodName quashVehicle
     * @Description 撤销反写车辆档案信息：删除车辆档案分录中由这些单据写入的行，并保存车辆档案
     * @Param [dataEntities 单据, field 车牌号字段, entryKey 车辆档案分录, idField 分录上记录单据id的字段]
     * @Return void
     **/
    public static void quashVehicle(DynamicObject[] dataEntities, String field, String entryKey, String idField) {
        // Each bill loads and saves its own archive in turn, so two bills on the same plate cause
        // two loads and two saves.
        for (DynamicObject entity : dataEntities) {
            DynamicObject vehicle = getVehicle(entity, field);
            if (vehicle != null) {
                // The comparison boxes both longs and compares their values. For example, undoing
                // bill 301 removes only rows whose idField is 301 and leaves rows written by 302.
                DynamicObjectCollection entry = vehicle.getDynamicObjectCollection(entryKey);
                // 先收集匹配行再删除，避免遍历时修改分录
                List<DynamicObject> collectEntry = entry.stream()
                        .filter(row -> Objects.equals(row.getLong(idField), entity.getLong("id")))
                        .collect(Collectors.toList());
                for (DynamicObject row : collectEntry) {
                    entry.remove(row);
                }
                // The archive is saved even when no row matched, as long as the bill resolved to
                // an archive.
                OperationResult result = OperationServiceHelper.executeOperate("save", "yem_lg_vehiclefile",
                        new DynamicObject[]{vehicle},
                        OperateOption.create());
                // A failed save throws at once. Archives saved for earlier bills in the array stay
                // saved, and later bills are not processed.
                if (!result.isSuccess()) {
                    throw new KDBizException("撤销反写车辆档案信息失败！");
                }
            }
        }
    }

    /**
     * @MethodName getEntryImportData
     * @Description 获取导入的子分录数据，按子分录行id分组；返回的即是导入数据本身，修改后导入随之改变
     * @Param [e 导入前事件, entryKey 分录标识, subEntryKey 子分录标识]
     * @Return java.util.Map<java.lang.Long, com.alibaba.fastjson.JSONObject> 子分录行id - 导入行数据
     **/
    public static Map<Long, JSONObject> getEntryImportData(BeforeImportEntryEventArgs e, String entryKey, String subEntryKey) {
        Map<Long, JSONObject> importData = new HashMap<>();
        // When the import holds no rows for entryKey, an empty map is returned.
        List<Object> entryRows = e.getEntryDataMap().get(entryKey);
        if (entryRows == null) {
            return importData;
        }
        for (Object entryRow : entryRows) {
            Object subEntryRows = toJSONObject(entryRow).get(subEntryKey);
            // An entry row whose sub-entry value is missing or is not a list adds nothing.
            if (!(subEntryRows instanceof List)) {
                continue;
            }
            for (Object subEntryRow : (List<?>) subEntryRows) {
                JSONObject rowData = toJSONObject(subEntryRow);
                // 没有id的是新增行，不在已有的子分录中
                Long id = rowData.getLong("id");
                if (id != null) {
                    // If two imported sub-rows share an id, the later row replaces the earlier one
                    // in the map.
                    importData.put(id, rowData);
                }
            }
        }
        return importData;
    }

    /**
     * 导入行数据转为 JSONObject（Map 直接包装，不复制）
     */
    @SuppressWarnings("unchecked")
    private static JSONObject toJSONObject(Object row) {
        // A row that is neither a JSONObject nor a Map fails the cast and throws
        // ClassCastException.
        if (row instanceof JSONObject) {
            return (JSONObject) row;
        }
        return new JSONObject((Map<String, Object>) row);
    }
}
