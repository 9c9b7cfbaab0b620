/*
 * Fills in currency defaults on a new bill and whenever the org field changes. It looks up the
 * accounting system whose base accounting org is that org. It copies that system's base currency
 * into both yem_fromcurr and yem_tocurr, and its exchange-rate table into yem_exratetable.
 */
package yem.wm.wmtpl.billtpl.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 表单 billform<br>
 * 单据模板 插件
 */
public class BillTplFIBillPlugin extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject args) {
        setExrateTableurrency(this.getModel());
    }

    /**
     * 设置汇率表币别
     *
     * @param model
     */
    private void setExrateTableurrency(IDataModel model) {
        DynamicObject org = (DynamicObject) model.getValue("org");
        // Nothing is changed when no org is set or no accounting system matches, so earlier
        // currency values stay as they were.
        if (org != null) {
            DynamicObject accountingsys = BusinessDataServiceHelper.loadSingle("bd_accountingsys_base", "id,basecurrrency,exratetable,baseacctorg", new QFilter[]{new QFilter("baseacctorg", QCP.equals, org.getLong("id"))});
            if (accountingsys != null) {
                model.setValue("yem_fromcurr", accountingsys.get("basecurrrency"));
                model.setValue("yem_tocurr", accountingsys.get("basecurrrency"));
                model.setValue("yem_exratetable", accountingsys.get("exratetable"));
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Any other property change is ignored here.
        if (name.equals("org")) {
            setExrateTableurrency(this.getModel());
        }
    }
}
