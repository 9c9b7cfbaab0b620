/*
 * Static helpers that copy field values according to a relation map whose keys are source fields
 * and whose values are target fields, such as the tables in RelationConstant. The overloads differ
 * only in the shape of source and target: one existing row to another, source model rows appended
 * to a target entry, collection objects appended to a model entry, and model entry rows appended
 * to a collection. Fields are copied in the map's own iteration order.
 */
package yem.wm.cd.common.bill.declaredocx.dynamic;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

/**
 * DynamicFormDataUtils
 * <p>
 * 基础动态单据model赋值方法
 */
public class DynamicFormDataUtils {
    /**
     * 按字段对应关系，将来源model指定行的值赋给目标model指定行
     */
    protected static void setValueWithRelation(IDataModel fromModel, IDataModel toModel, Map<String, String> relation, int fromIdx, int toIdx) {
        // Writes into existing rows at the two given indexes and creates no rows.
        for (Map.Entry<String, String> rule : relation.entrySet()) {
            // 获取来源单据字段和目标单据字段
            String from = rule.getKey();
            String to = rule.getValue();
            // 获取来源源字段值
            Object fromObj = fromModel.getValue(from, fromIdx);
            // 设置目标字段值
            toModel.setValue(to, fromObj, toIdx);
        }
    }

    /**
     * 按字段对应关系，将来源model的前fromRowCount行逐行新增到目标分录
     */
    protected static void setValueWithRelation(IDataModel fromModel, IDataModel toModel, String toEntryId, Map<String, String> relation, int fromRowCount) {
        // 循环赋值
        for (int i = 0; i < fromRowCount; i++) {
            // 创建新行
            int newRowIdx = toModel.createNewEntryRow(toEntryId);
            // 赋值
            for (Map.Entry<String, String> rule : relation.entrySet()) {
                // 获取来源单据字段和目标单据字段
                String from = rule.getKey();
                String to = rule.getValue();
                // 获取来源源字段值
                Object fromObj = fromModel.getValue(from, i);
                // 设置目标字段值
                toModel.setValue(to, fromObj, newRowIdx);
            }
        }
    }

    /**
     * Works like the overload below, but also stamps id into yem_swin_id on each new row. The
     * stamp sits inside the rule loop, so it repeats once per rule; with an empty relation, rows
     * are created carrying neither mapped fields nor the id.
     */
    protected static void setValueWithRelation(DynamicObjectCollection fromEntry, IDataModel model, String entryId, Map<String, String> relation, long id) {
        // 每行数据新增一行目标分录
        for (DynamicObject d : fromEntry) {
            int idx = model.createNewEntryRow(entryId);
            for (Map.Entry<String, String> rule : relation.entrySet()) {
                // 获取来源单据字段和目标单据字段
                String from = rule.getKey();
                String to = rule.getValue();
                // 获取来源源字段值
                // 设置目标字段值
                model.setValue(to, d.get(from), idx);
                model.setValue("yem_swin_id",id,idx);
            }
        }
    }

    /**
     * Source fields are read with d.get, so the keys here name properties of the collection's
     * objects.
     */
    protected static void setValueWithRelation(DynamicObjectCollection fromEntry, IDataModel model, String entryId, Map<String, String> relation) {
        // 每行数据新增一行目标分录
        for (DynamicObject d : fromEntry) {
            int idx = model.createNewEntryRow(entryId);
            for (Map.Entry<String, String> rule : relation.entrySet()) {
                // 获取来源单据字段和目标单据字段
                String from = rule.getKey();
                String to = rule.getValue();
                // 获取来源源字段值
                // 设置目标字段值
                model.setValue(to, d.get(from), idx);
            }
        }
    }

    /**
     * Reads rows 0 up to the row count of fromEntryID from the model and adds one new object to
     * toEntry per row, so toEntry only grows.
     */
    protected static void setValueWithRelation(IDataModel model, DynamicObjectCollection toEntry, String fromEntryID, Map<String, String> relation) {
        int rowCount = model.getEntryRowCount(fromEntryID);
        // 每行数据新增一行目标分录
        for (int i = 0; i < rowCount; i++) {
            DynamicObject d = toEntry.addNew();
            for (Map.Entry<String, String> rule : relation.entrySet()) {
                // 获取来源单据字段和目标单据字段
                String from = rule.getKey();
                String to = rule.getValue();
                // 获取来源源字段值
                // 设置目标字段值
                d.set(to, model.getValue(from, i));
            }
        }
    }

}
