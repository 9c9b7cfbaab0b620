/*
 * Keeps the purchase delivery bill's total quantity and warehouse receiving fields in step with
 * its material entry and warehouse. Field changes and row deletions call the two static helpers,
 * which read and write only the data model. The sales delivery plugin reuses the total-quantity
 * helper.
 */
package yem.wm.fwg.trade.bill.purdeliver.form;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 采购送货
 */
public class PurdeliverBillPlugin extends AbstractBillPlugIn {
    /**
     * 字段变化事件
     *
     * @param e .
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String key = e.getProperty().getName();

        // 主信息字段修改
        this.propertyChangedHead(key, model);
    }

    /**
     * 单据体删除行后
     *
     * @param e .
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        IDataModel model = this.getModel();

        // Only deletions from the material entry affect the total; deletions from other entries
        // change nothing here.
        switch (entryName) {
            case "yem_materialentry":
                // 计算总数量
                calculateTotalyqty(model);
                break;
            default:
                break;
        }
    }

    /**
     * 主信息字段修改
     *
     * @param key .
     * @param model .
     */
    private void propertyChangedHead(String key, IDataModel model) {
        switch (key) {
            case "yem_warehouses":
                // 仓库内容变更
                autoWarehouseInfo(model);
                break;
            case "yem_qty":
                // 计算总数量
                calculateTotalyqty(model);
                break;
            default:
                break;
        }
    }

    /**
     * 计算总数量
     *
     * @param model .
     */
    public static void calculateTotalyqty(IDataModel model) {
        // Sums yem_qty over every material row and writes the result to yem_totalqty. For example,
        // rows of 3 and 5 give 8, and an empty entry gives 0.
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectCollection materialentry = dataEntity.getDynamicObjectCollection("yem_materialentry");

        BigDecimal totalqty = BigDecimal.ZERO;
        for (DynamicObject dynamicObject : materialentry) {
            totalqty = totalqty.add(dynamicObject.getBigDecimal("yem_qty"));
        }

        model.setValue("yem_totalqty", totalqty);
    }

    /**
     * 1.仓库收货信息
     * 根据选择的仓库联动获取仓库的地址、联系人、联系电话
     *
     * @param model .
     */
    public static void autoWarehouseInfo(IDataModel model) {
        // 获取仓库
        DynamicObject warehouse = (DynamicObject) model.getValue("yem_warehouses");
        // An empty warehouse clears the address, contact and phone fields, so they never show
        // values from a warehouse that was removed.
        if (Objects.isNull(warehouse)) {
            model.setValue("yem_warehouseaddress", null);
            model.setValue("yem_warehouselinkman", null);
            model.setValue("yem_warehousetel", null);
            return;
        }

        // 获取仓库详情
        QFilter filter = new QFilter("id", "=", warehouse.get("id"));
        // Loads only the four needed fields and takes the first result, so the selected warehouse
        // is expected to exist in bd_warehouse.
        DynamicObject warehouseDetail = BusinessDataServiceHelper.load("bd_warehouse", "address, detailaddress, principal, telephone", filter.toArray())[0];

        // The address and the detailed address are joined directly, with no separator.
        model.setValue("yem_warehouseaddress", warehouseDetail.getString("address") + warehouseDetail.getString("detailaddress"));
        // The contact is the principal's name, and it is set to null when the warehouse has no
        // principal.
        model.setValue("yem_warehouselinkman", Objects.nonNull(warehouseDetail.getDynamicObject("principal")) ? warehouseDetail.getDynamicObject("principal").getString("name") : null);
        model.setValue("yem_warehousetel", warehouseDetail.getString("telephone"));
    }
}
