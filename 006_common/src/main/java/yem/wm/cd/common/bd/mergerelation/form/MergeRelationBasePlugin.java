/*
 * Clicking the before or after name field opens a property picker for the bill in yem_billtext,
 * limited to the entity in yem_before_mentry or yem_after_mentry. The picker returns under action
 * id before_field_key or after_field_key. The callback maps that id to the prefix "before" or
 * "after" and writes number, name, data type and base-data key into yem_<prefix>_* fields of the
 * yem_cd_hbfaziysb_zdgx entry. The first picked property fills the current row; each further one
 * gets a new appended row.
 */
package yem.wm.cd.common.bd.mergerelation.form;

import java.util.EventObject;
import java.util.HashSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import yem.base.common.de.meta.utils.MetaPropertyHelper;
import yem.base.common.utils.YEM;

/**
 * 合并异议节点-基础数据关联信息表单插件
 */
public class MergeRelationBasePlugin extends AbstractBillPlugIn {
    /**
     * 日志对象
     */
    private final Log log = LogFactory.getLog(this.getClass());


    /*┌──────────────────────────────────────────────────────────────────────────────────┐
      │      标准方法                                                                     │
      └──────────────────────────────────────────────────────────────────────────────────┘ */

    /**
     * 注册监听器
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration click() is never called for these two fields.
        this.addClickListeners("yem_before_name", "yem_after_name");
    }

    /**
     * 单击监听函数
     *
     * @param e 事件
     */
    @Override
    public void click(EventObject e) {
        super.click(e);
        Control source = (Control) e.getSource();
        String key = source.getKey();
        IDataModel model = this.getModel();
        // 元数据
        String billtext = (String) model.getValue("yem_billtext");
        // 映射实体
        String beforeMentry = (String) model.getValue("yem_before_mentry");
        String afterMentry = (String) model.getValue("yem_after_mentry");
        // 物元实体单据当前行
        int idx = model.getEntryCurrentRowIndex("yem_base_metaproperty");
        if ("yem_before_name".equals(key)) {
            // 元数据，映射实体 校验
            if (YEM.isEmpty(billtext) || YEM.isEmpty(beforeMentry)) {
                // If the bill or the mapped entity is missing, no picker opens and nothing is
                // written.
                return;
            }
            String afterName = (String) model.getValue("yem_after_name", idx);
            // Opens the picker under action id before_field_key, which closedCallBack matches. The
            // third argument is whether the after-side name on that row is empty. The entity
            // filter is a one-element set holding the before-side entity.
            MetaPropertyHelper.showPropertySelect(this, "before_field_key", billtext, YEM.isEmpty(afterName), Stream.of(beforeMentry).collect(Collectors.toCollection(HashSet::new)));

        }

        if ("yem_after_name".equals(key)) {
            // 元数据，映射实体 校验
            if (YEM.isEmpty(billtext) || YEM.isEmpty(afterMentry)) {
                return;
            }
            // Reads the before-side name; it plays the same role as the check in the first
            // branch.
            String beforeName = (String) model.getValue("yem_before_name", idx);
            // Same call as the before branch, but under action id after_field_key, using the
            // after-side entity and the emptiness of the before-side name.
            MetaPropertyHelper.showPropertySelect(this, "after_field_key", billtext, YEM.isEmpty(beforeName), Stream.of(afterMentry).collect(Collectors.toCollection(HashSet::new)));

        }
    }

    /**
     * 弹出框监听函数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // Action ids must match the ones passed to showPropertySelect in click(); any other id is
        // ignored.
        if ("before_field_key".equals(actionId)) {
            handleSelectField(returnData, "before");
        }
        if ("after_field_key".equals(actionId)) {
            handleSelectField(returnData, "after");
        }
    }

    /**
     * 处理弹出框数据,回写
     */
    private void handleSelectField(Object returnData, String middleField) {
        // 数据模型
        IDataModel model = this.getModel();
        // Any other return type, including null, is ignored and nothing is written.
        if (!(returnData instanceof DynamicObjectCollection)) {
            return;
        }
        DynamicObjectCollection collection = (DynamicObjectCollection) returnData;
        // Both branches write element 0 into the current row; only the else branch appends more.
        // Example: three picked properties put element 0 in the current row and elements 1 and 2
        // in two new rows.
        if (collection.size() == 1) {
            // 处理单个返回值
            handleSingleEntry(model, collection.get(0), middleField);
        } else {
            // 处理多个返回值
            // 第一个数据处理,缓存行处理
            handleSingleEntry(model, collection.get(0), middleField);
            // 其余数据新增行写入
            for (int i = 1; i < collection.size(); i++) {
                DynamicObject dynamicObject = collection.get(i);
                handleNewEntry(model, dynamicObject, middleField);
            }
        }
    }

    /**
     * 处理逻辑
     * @param model IDataModel
     * @param dynamicObject 单据体数据
     * @param middleField 摘要字段name
     */
    private void handleSingleEntry(IDataModel model, DynamicObject dynamicObject,String middleField) {
        // Results always land in the current row of yem_cd_hbfaziysb_zdgx, overwriting that row's
        // four fields for the given side.
        int idx = model.getEntryCurrentRowIndex("yem_cd_hbfaziysb_zdgx");
        updateModelValues(model, dynamicObject, middleField, idx);
    }

    /**
     * 处理数据逻辑
     * @param model IDataModel
     * @param dynamicObject 单据体数据
     * @param middleField 摘要字段name
     */
    private void handleNewEntry(IDataModel model, DynamicObject dynamicObject,String middleField) {
        // createNewEntryRow appends a row and returns its index, so each extra selection gets its
        // own row.
        int idx = model.createNewEntryRow("yem_cd_hbfaziysb_zdgx");
        updateModelValues(model, dynamicObject, middleField, idx);
    }

    /**
     * 赋值
     * @param model IDataModel
     * @param dynamicObject 单据体数据
     * @param middleField 摘要字段name
     * @param idx 当前点中index
     */
    private void updateModelValues(IDataModel model, DynamicObject dynamicObject, String middleField, int idx) {
        // 映射编码
        String number = dynamicObject.getString("yem_number");
        // 映射名称
        String name = dynamicObject.getString("yem_name");
        // 映射数据类型
        String datatype = dynamicObject.getString("yem_datatype");
        // 映射基础资料标识
        String basedatakey = dynamicObject.getString("yem_basedatakey");

        // Keys are built from the prefix: "before" gives yem_before_number, yem_before_name,
        // yem_before_datatype and yem_before_bdkey. MergeSchemaBasePlugin later reads the
        // before-side values of these rows.
        model.setValue("yem_" + middleField + "_number", number, idx);
        model.setValue("yem_" + middleField + "_name", name, idx);
        model.setValue("yem_" + middleField + "_datatype", datatype, idx);
        model.setValue("yem_" + middleField + "_bdkey", basedatakey, idx);
    }

}
