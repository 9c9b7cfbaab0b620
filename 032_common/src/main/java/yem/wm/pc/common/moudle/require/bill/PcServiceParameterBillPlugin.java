/*
 * Opens a settings form on a single record. The entity comes from the custom parameter
 * yem_billname, and the form is pointed at that entity's record flagged yem_issingle; if none
 * exists, one is created and saved first.
 */
package yem.wm.pc.common.moudle.require.bill;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

public class PcServiceParameterBillPlugin extends AbstractBillPlugIn implements Plugin {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        BillShowParameter formShowParameter = (BillShowParameter)e.getFormShowParameter();
        String yemBillname = (String)formShowParameter.getCustomParam("yem_billname");
        QFilter filter = new QFilter("yem_issingle", "=", true);
        DynamicObject reqSet = BusinessDataServiceHelper.loadSingle(yemBillname, "id", new QFilter[]{filter});
        if (reqSet != null) {
            formShowParameter.setPkId(reqSet.getPkValue());
        } else {
            // Because the new record is saved before the form opens, the form edits a stored
            // record in both branches.
            DynamicObject createNewSetting = BusinessDataServiceHelper.newDynamicObject(yemBillname);
            createNewSetting.set("yem_issingle", true);
            SaveServiceHelper.save(new DynamicObject[]{createNewSetting});
            formShowParameter.setPkId(createNewSetting.getPkValue());
        }

    }
}
