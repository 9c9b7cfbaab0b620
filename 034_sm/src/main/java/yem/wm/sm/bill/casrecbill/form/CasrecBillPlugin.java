/*
 * Adds behavior to a bill form in three ways. It attaches itself as the lookup listener for four
 * basedata fields: yem_purbillno, yem_puragree, yem_salebillno and yem_saleagree. When payer
 * changes, it loads the record named by payer and payertype and puts it into yem_settler. When
 * payertype or yem_settler gets a new value, it clears those four fields. beforeF7Select reads the
 * org, the settler and the list parameter, but its switch has only a default branch, so it leaves
 * the lookup's filters as they are.
 */
package yem.wm.sm.bill.casrecbill.form;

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
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class CasrecBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // getControl can return null when the field is not on this layout, so the listener is
        // attached only where the control exists; the same holds for the three fields below.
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
        // The property name tells which of the four registered lookups is about to open.
        String name = beforeF7SelectEvent.getProperty().getName();
        List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
        IDataModel model = getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        DynamicObject yem_settler = (DynamicObject) model.getValue("yem_settler");
        ListShowParameter param = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        switch (name) {
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first entry of the change set is read for both the new and the old value.
        Object newValue = e.getChangeSet()[0].getNewValue();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        IDataModel model = getModel();
        switch (name) {
            case "payer":
                // The payer value must arrive as a Long id; any other type, including null, skips
                // the lookup. A value of 0 or less also skips it, as does an empty payertype.
                if (newValue instanceof Long) {
                    long payer = (long) newValue;
                    if (payer > 0) {
                        String payertype = (String) model.getValue("payertype");
                        if (StringUtils.isNotEmpty(payertype)) {
                            // The record is loaded by primary key from the entity named in
                            // payertype. If nothing is found, yem_settler keeps its current value.
                            DynamicObject yem_settler = BusinessDataServiceHelper.loadSingle(payer, payertype);
                            if (yem_settler != null) {
                                this.getModel().setValue("yem_settler", yem_settler);
                            }
                        }
                    }
                }
                break;
            case "payertype":
            case "yem_settler":
                // The values are compared by reference. Clearing the field to null leaves the four
                // dependent fields as they are.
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
