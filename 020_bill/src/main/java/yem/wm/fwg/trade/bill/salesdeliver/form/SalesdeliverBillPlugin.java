/*
 * Keeps the sales delivery bill's total quantity in step with its material entry by reusing the
 * purchase delivery helper, after quantity edits and after row deletions.
 */
package yem.wm.fwg.trade.bill.salesdeliver.form;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

import yem.wm.fwg.trade.bill.purdeliver.form.PurdeliverBillPlugin;

/**
 * 销售送货
 */
public class SalesdeliverBillPlugin extends AbstractBillPlugIn {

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

        // Only deletions from the material entry trigger the recount.
        switch (entryName) {
            case "yem_materialentry":
                // 计算总数量
                PurdeliverBillPlugin.calculateTotalyqty(model);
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
        // Unlike the purchase delivery plugin, this one has no warehouse case, so only quantity
        // edits are handled.
        switch (key) {
            case "yem_qty":
                // 计算总数量
                PurdeliverBillPlugin.calculateTotalyqty(model);
                break;
            default:
                break;
        }
    }
}
