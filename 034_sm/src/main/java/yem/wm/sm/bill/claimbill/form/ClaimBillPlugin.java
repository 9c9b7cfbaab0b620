/*
 * Adds behavior to a claim bill form and links four basedata lookups to the header. Before
 * yem_purbillno, yem_puragree, yem_salebillno or yem_saleagree opens its selection list, the list
 * is narrowed by the bill's org and settler. When org, payertype or yem_settler gets a new value,
 * all four fields are cleared, because a value chosen under the old org or settler may not match
 * the new filter.
 */
package yem.wm.sm.bill.claimbill.form;

import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class ClaimBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // A listener is attached only to controls that exist on the layout; the same applies to
        // the three fields below.
        BasedataEdit yem_purbillno = this.getControl("yem_purbillno");
        if (yem_purbillno != null) {
            yem_purbillno.addBeforeF7SelectListener(this);
        }


        BasedataEdit yem_puragree = this.getControl("yem_puragree");
        if (yem_puragree != null) {
            yem_puragree.addBeforeF7SelectListener(this);
        }


        BasedataEdit yem_salebillno = this.getControl("yem_salebillno");
        if (yem_salebillno != null) {
            yem_salebillno.addBeforeF7SelectListener(this);
        }


        BasedataEdit yem_saleagree = this.getControl("yem_saleagree");
        if (yem_saleagree != null) {
            yem_saleagree.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // Filters added to this list restrict the rows the selection list shows.
        List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
        IDataModel model = getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        DynamicObject yem_settler = (DynamicObject) model.getValue("yem_settler");
        ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        switch (name) {
            case "yem_purbillno":
            case "yem_puragree":
            case "yem_salebillno":
            case "yem_saleagree":
                // Each filter is added only when its header value is set. Example: with org pk 100
                // and no settler, a single filter yem_org.id = 100 is added. With a settler also
                // set, a second filter on yem_cusorsupp.id is added.
                if (org != null) {
                    customQFilters.add(new QFilter("yem_org.id", "=", org.getPkValue()));
                }

                if (yem_settler != null) {
                    customQFilters.add(new QFilter("yem_cusorsupp.id", "=", yem_settler.getPkValue()));
                }
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        IDataModel model = getModel();
        switch (name) {
            case "org":
            case "payertype":
            case "yem_settler":
                // The values are compared by reference. A change to null keeps the selected bills
                // and agreements.
                if (newValue != null && newValue != oldValue) {
                    model.setValue("yem_purbillno", null);
                    model.setValue("yem_puragree", null);
                    model.setValue("yem_salebillno", null);
                    model.setValue("yem_saleagree", null);
                }
            default:
                break;
        }
    }
}
