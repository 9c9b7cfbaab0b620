/*
 * Keeps the header fields of a purchase delivery bill in step with its data. Field changes go
 * through propertyChangedHead. A warehouse change reloads that warehouse's address, principal name
 * and telephone. A quantity change re-sums yem_qty over the yem_materialentry rows into
 * yem_totalqty, and deleting a row of that entry triggers the same re-sum. Both helpers are public
 * static and take the model, so the sales delivery plugin calls the total routine too.
 */
package yem.wm.fwb.trade.bill.purdeliver.form;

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
 * 采购出库单 插件
 */
public class PurdeliverBillPlugin extends AbstractBillPlugIn {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // 模型对象
        IDataModel model = this.getModel();
        //获取字段列名
        String key = e.getProperty().getName();

        // 单据头的数据
        propertyChangedHead(key, model);
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        //获取子面板Key
        String entryName = e.getEntryProp().getName();

        final IDataModel model = this.getModel();

        // Only the material entry feeds the total quantity, so deletions from other entries leave
        // the total unchanged.
        switch (entryName) {
            case "yem_materialentry":
                calculateTotalyqty(model);
                break;
            default:
                break;

        }
    }

    /**
     * 单据头字段变更事件
     * @param key
     * @param model
     */
    private void propertyChangedHead(String key, IDataModel model) {
        // Only the warehouse and quantity keys have handlers; every other field change is ignored
        // here.
        switch (key) {
            // 仓库
            case "yem_warehouses":
                // Refills address, linkman and telephone from the selected warehouse record. The
                // address is address and detailaddress joined with no separator, and the linkman
                // becomes null when the warehouse has no principal.
                autoWarehouseInfo(model);
                break;
            // 数量改变
            case "yem_qty":
                calculateTotalyqty(model);
                break;
            default:
                break;
        }
    }

    /**
     * 计算总数量
     * @param model
     */
    public static void calculateTotalyqty(IDataModel model) {
        DynamicObject dataEntity = model.getDataEntity(true);
        // 明细集合
        DynamicObjectCollection purOrderEntrys = dataEntity.getDynamicObjectCollection("yem_materialentry");

        // The sum starts at zero, so a bill with no rows gets a total of zero; rows of 2, 3 and 5
        // give 10.
        BigDecimal totalqty = BigDecimal.ZERO;
        // 总数量
        for (DynamicObject purOrderEntry : purOrderEntrys) {
            totalqty = totalqty.add(purOrderEntry.getBigDecimal("yem_qty"));
        }
        // 更改总数量
        model.setValue("yem_totalqty", totalqty);
    }

    /**
     * 仓库字段信息更新
     * @param model
     */
    public static void autoWarehouseInfo(IDataModel model) {
        // 仓库
        DynamicObject warehouse = (DynamicObject) model.getValue("yem_warehouses");
        // A cleared warehouse blanks all three derived fields and skips the database load.
        if (Objects.isNull(warehouse)) {
            // 清空仓库地址
            model.setValue("yem_warehouseaddress", null);
            // 更换仓库，清空仓库负责人
            model.setValue("yem_warehouselinkman", null);
            // 更换仓库，清空仓库电话
            model.setValue("yem_warehousetel", null);

            // Returning here matters because the load below filters on the warehouse id and takes
            // the first result.
            return;
        }
        // 更换仓库后，重新获取仓库信息
        DynamicObject warehouseDetail = BusinessDataServiceHelper.load("bd_warehouse",
                "address, detailaddress, principal, telephone",
                new QFilter("id", "=", warehouse.get("id")).toArray())[0];

        // 更换仓库，更新仓库地址
        model.setValue("yem_warehouseaddress", warehouseDetail.getString("address") + warehouseDetail.getString("detailaddress"));
        // 更换仓库，更新仓库负责人
        model.setValue("yem_warehouselinkman", Objects.nonNull(warehouseDetail.getDynamicObject("principal")) ? warehouseDetail.getDynamicObject("principal").getString("name") : null);
        // 更换仓库，更新仓库电话
        model.setValue("yem_warehousetel", warehouseDetail.getString("telephone"));

    }
}
