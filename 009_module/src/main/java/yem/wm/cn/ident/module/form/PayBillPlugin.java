/*
 * Lets the user pick one receipt record from the yem_cas_recident list for the current row of
 * entry, and writes its bill number, id and entry id back into that row. A click on yem_recbillno
 * opens the list filtered to the bill's org, to records whose payer is this bill's payee, and to
 * rows with a positive yem_canrecamt. The close callback, keyed by the same action id, receives
 * the selection. Separately, yem_canrecamt on a row is kept equal to that row's e_actamt.
 */
package yem.wm.cn.ident.module.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class PayBillPlugin extends AbstractBillPlugIn {
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"yem_recbillno"});
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if ("yem_recbillno".equals(key)) {
            ListShowParameter showListForm = ShowFormHelper.createShowListForm("yem_cas_recident", false);
            // The callback id must match the check in closedCallBack, or the returned selection is
            // ignored.
            showListForm.setCloseCallBack(new CloseCallBack(this, "yem_cas_recident"));
            List<QFilter> qFilters = new ArrayList<>();

            // org must be filled before the click, because the value is cast and dereferenced with
            // no null check.
            qFilters.add(new QFilter("org", "=", ((DynamicObject) getModel().getValue("org")).getLong("id")));
            qFilters.add(new QFilter("entry.yem_canrecamt", ">", BigDecimal.ZERO));
            qFilters.add(new QFilter("payer", "=", getModel().getValue("payee")));
            showListForm.getListFilterParameter().setQFilters(qFilters);
            showListForm.setCaption("收款处理");
            getView().showForm(showListForm);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // The index is read before the action check, so the chosen record lands in whichever entry
        // row is current when the list closes.
        int index = getModel().getEntryCurrentRowIndex("entry");
        if ("yem_cas_recident".equals(actionId)) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            // Nothing is written when the list is cancelled (null selection) or when any number of
            // rows other than one is chosen.
            if (selectedRows != null && selectedRows.size() ==1) {
                getModel().setValue("yem_recbillno",selectedRows.get(0).getBillNo(),index);
                getModel().setValue("yem_recid",selectedRows.get(0).getPrimaryKeyValue(),index);
                if ("entry".equals(selectedRows.get(0).getEntryEntityKey())) {
                    getModel().setValue("yem_recentryid",selectedRows.get(0).getEntryPrimaryKeyValue(),index);

                }
            }

        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set supplies the row index.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (name) {
            case "e_actamt":
            case "e_receivableamt":
                // A change to either amount copies the current e_actamt. For example, editing
                // e_receivableamt to 80 while e_actamt is 100 still sets yem_canrecamt to 100.
                Object e_actamt = getModel().getValue("e_actamt", rowIndex);
                getModel().setValue("yem_canrecamt", e_actamt,rowIndex);
        }

    }
}
