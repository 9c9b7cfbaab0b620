/*
 * Shows a small form where the user enters an export date and a declaration number, then sends
 * both back to the form that opened it. The fields are prefilled from the custom parameters when
 * the form is created. Clicking the confirm button returns the two current values and closes the
 * form.
 */
package yem.wm.cd.common.bill.declaredocx.form;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;

/**
 * 导出日期、报关单号填写，确认后返回给父页面
 */
public class ExportbackfillFormPlugin extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // With no custom parameters the fields keep their defaults. Any key that is missing from a
        // non-empty map sets its field to null.
        if (!customParams.isEmpty()) {
            String yemDeclaredocxnum = (String) customParams.get("yem_declaredocxnum");
            Object yemExportdate = customParams.get("yem_exportdate");
            this.getModel().setValue("yem_exportdate", yemExportdate);
            this.getModel().setValue("yem_declaredocxnum", yemDeclaredocxnum);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The click handler below works only because it is registered on this button here.
        Button button = this.getControl("btnok");
        button.addClickListener(this);
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control control = (Control)e.getSource();
        // The control key is compared without regard to case.
        if ("btnok".equalsIgnoreCase(control.getKey())) {
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("yem_exportdate", this.getModel().getValue("yem_exportdate"));
            customParams.put("yem_declaredocxnum", this.getModel().getValue("yem_declaredocxnum"));
            // The values are returned before the form closes, so the parent receives whatever the
            // user last entered, even if it was left empty.
            this.getView().returnDataToParent(customParams);
            this.getView().close();
        }
    }
}
