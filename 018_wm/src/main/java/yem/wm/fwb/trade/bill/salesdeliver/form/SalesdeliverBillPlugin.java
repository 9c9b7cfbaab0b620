/*
 * Sales delivery bill plugin that keeps yem_totalqty equal to the sum of yem_qty over the
 * yem_materialentry rows. It reuses PurdeliverBillPlugin's static total routine, calling it when a
 * quantity changes and when a row of that entry is deleted. Unlike the purchase plugin, it has no
 * warehouse handling.
 */
package yem.wm.fwb.trade.bill.salesdeliver.form;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

import yem.wm.fwb.trade.bill.purdeliver.form.PurdeliverBillPlugin;

/**
 * 销售出库单 插件
 *
 */
public class SalesdeliverBillPlugin extends AbstractBillPlugIn {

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

        // Deletions from other entries are ignored because only this entry feeds the total.
        switch (entryName) {
            case "yem_materialentry":
                PurdeliverBillPlugin.calculateTotalyqty(model);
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
        switch (key) {
            // 数量改变
            case "yem_qty":
                PurdeliverBillPlugin.calculateTotalyqty(model);
                break;
            default:
                break;
        }
    }
}
