/*
 * Narrows the inquiry list by bill type, using custom parameters that the opener supplies. When
 * the list's bill form id equals yem_billtype_s, it keeps rows whose yem_billtype.number equals
 * that id. When the id equals yem_billtype instead, it matches the field named by the billtype
 * parameter plus .number, OR'ed with yem_billtype_s.number equal to billtypes.
 */
package yem.wm.pc.common.moudle.require.list;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class PcInquiryListPlugin extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        ListShowParameter parameter = (ListShowParameter) this.getView().getFormShowParameter();
        String formId =  parameter.getBillFormId();
        String yemBillType = (String) parameter.getCustomParam("yem_billtype");
        String billType =(String) parameter.getCustomParam("billtype");
        String billTypes = (String) parameter.getCustomParam("billtypes");
        String yemBillTypes = (String) parameter.getCustomParam("yem_billtype_s");
        // The first matching branch wins, and when neither parameter equals the form id, including
        // when both are absent, no filter is added.
        if (formId.equals(yemBillTypes)) {
            e.addCustomQFilter(new QFilter("yem_billtype.number", "=", formId));
        } else if (formId.equals(yemBillType)) {
            QFilter filter1 =  new QFilter(billType + ".number", "=", formId);
            QFilter filter2 = null;
            if (billTypes != null) {
                filter2 = new QFilter("yem_billtype_s.number", "=", billTypes);
            }
            e.addCustomQFilter(filter1.or(filter2));
        }
    }

}
