/*
 * Runs a pop-up form that edits the final-invoice flag of each purchase row of an invoice
 * verification bill. On creation it loads the bill whose id the caller passed as the custom
 * parameter billId. It then builds one entry row per source row, copying yem_isfinalinvoice and
 * yem_contractno_dd. Clicking btnok collects every row's flag as a string, in row order, hands the
 * list back to the parent form and closes the pop-up.
 */
package yem.wm.sm.bill.invoiceverification.dynamic;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BackfillFinalinvoicEdit extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        // 单据ID
        Map<String, Object> cusMap = showParameter.getCustomParams();
        IDataModel model = this.getModel();
        // The custom parameters must carry billId, which is used as the primary key of a
        // yem_invoice_verification bill.
        DynamicObject bill = BusinessDataServiceHelper.
                loadSingle(cusMap.get("billId"), "yem_invoice_verification");
        DynamicObjectCollection yem_dt_purchase_dd_s =
                bill.getDynamicObjectCollection("yem_dt_purchase_dd");
        for (DynamicObject yem_dt_purchase_dd : yem_dt_purchase_dd_s) {
            // createNewEntryRow returns the new row's index, and both setValue calls write to that
            // index. Source row n therefore becomes pop-up row n.
            int index = model.createNewEntryRow("yem_dt_purchase_dd");
            //是否最终发票带到对应行上
            model.setValue("yem_isfinalinvoice",
                    yem_dt_purchase_dd.get("yem_isfinalinvoice"), index);
            //合同号带到对应行上
            model.setValue("yem_contractno_dd",
                    yem_dt_purchase_dd.get("yem_contractno_dd"), index);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The click listener is registered only when the layout contains btnok.
        Button btnok = (Button) this.getView().getControl("btnok");
        //点确定时回传数据
        if (null != btnok) {
            this.addClickListeners("btnok");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        // Clicks from any other control do nothing here.
        if ("btnok".equals(key)) {
            List<String> values = new ArrayList<>();
            IDataModel model = this.getModel();
            DynamicObjectCollection yem_dt_purchase_dd_s =
                    model.getEntryEntity("yem_dt_purchase_dd");
            for (DynamicObject yem_dt_purchase_dd : yem_dt_purchase_dd_s) {
                //收集各行的是否最终发票
                values.add(yem_dt_purchase_dd.getString("yem_isfinalinvoice"));
            }
            // The returned list has one string per entry row, in the same order the rows were
            // created from the source bill.
            this.getView().returnDataToParent(values);
            this.getView().close();
        }
    }
}
