/*
 * A letter-of-credit bill plugin that fills contract details into the yem_materialinfo entry and
 * writes back the credit number. A button on yem_contract opens a filtered modal lookup of import
 * contracts. closedCallBack copies the chosen contract's fields into the current entry row. After
 * a successful backnumber operation, it opens a dialog whose returned map is written to the header
 * and saved at once. propertyChanged keeps the bail proportion and the bail amount consistent,
 * both derived from yem_issamtsum.
 */
package yem.wm.lc.common.letterofcredit.letterofcreditle.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.base.common.utils.BigDecimalUtils;

public class LetteroFCreditleBillPlugin extends AbstractBillPlugIn {
    /**
     * Only the button on the yem_contract text field is wired here, so click is reached only for
     * that control.
     */
    public void registerListener(EventObject e) {
        TextEdit contractEdit = (TextEdit) getView().getControl("yem_contract");
        contractEdit.addButtonClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        IDataModel model = getModel();
        switch (key) {
            case "yem_contract":
                ListShowParameter listpara = new ListShowParameter();
                listpara.setBillFormId("yem_cng_impcontract");
                listpara.setParentPageId(getView().getPageId());
                listpara.setMultiSelect(false);
                listpara.setStatus(OperationStatus.VIEW);
                listpara.getOpenStyle()
                        .setShowType(kd.bos.form.ShowType.Modal);
                ListFilterParameter listFilterParameter = new ListFilterParameter();
                List<QFilter> qFilterList = new ArrayList<QFilter>();
                // The lookup always requires billstatus C; currency and trade property are added
                // only when set on this bill, so an empty field widens the list.
                QFilter qFilter = new QFilter("billstatus", "=", "C");
                qFilterList.add(qFilter);
                DynamicObject yem_fromcurr = (DynamicObject) model.getValue("yem_fromcurr");
                if (yem_fromcurr != null) {
                    qFilterList.add(new QFilter("yem_fromcurr.id", "=", yem_fromcurr.getPkValue()));
                }
                DynamicObject yem_tradeproperty = (DynamicObject) model.getValue("yem_tradeproperty");
                if (yem_tradeproperty != null) {
                    qFilterList.add(new QFilter("yem_tradeproperty.id", "=", yem_tradeproperty.getPkValue()));
                }
                // Each contract listed must also have a payment plan row whose settlement style
                // number equals JSFS08.
                qFilterList.add(new QFilter("yem_cng_paycollplan.yem_rapstyleid.number", "=", "JSFS08"));
                listFilterParameter.setQFilters(qFilterList);
                listpara.setListFilterParameter(listFilterParameter);
                listpara.getOpenStyle().setCacheId(listpara.getPageId());
                listpara.setLookUp(true);
                StyleCss inlineStyleCss = new StyleCss();
                inlineStyleCss.setHeight("800");
                inlineStyleCss.setWidth("1400");
                listpara.getOpenStyle()
                        .setInlineStyleCss(inlineStyleCss);
                // The action id given here is the case label closedCallBack switches on, so the
                // two strings must stay equal.
                CloseCallBack closeCallBack = new CloseCallBack(
                        this.getClass().getName(), "yem_cng_impcontract");
                listpara.setCloseCallBack(closeCallBack);
                listpara.setCaption("进口合同");
                getView().showForm(listpara);
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            // The dialog opens only after the backnumber operation has succeeded. Its result comes
            // back through closedCallBack under the same key.
            case "backnumber":
                // A null operation result is treated as success, so the dialog still opens.
                if (e.getOperationResult() != null && !e.getOperationResult().isSuccess()) {
                    break;
                }
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("yem_backlcnofrom");
                showParameter.setCaption("回填信用证号");
                StyleCss styleCss = new StyleCss();
                styleCss.setWidth("400");
                styleCss.setHeight("300");
                showParameter.getOpenStyle().setInlineStyleCss(styleCss);
                // This callback is bound to this plugin instance with action id backnumber,
                // handled in closedCallBack.
                showParameter.setCloseCallBack(new CloseCallBack(this, "backnumber"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
                break;
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent c) {
        String actionId = c.getActionId();
        IDataModel model = getModel();
        switch (actionId) {
            case "yem_cng_impcontract":
                // The contract is written to whichever yem_materialinfo row is current when the
                // lookup closes.
                int rowIndex = model.getEntryCurrentRowIndex("yem_materialinfo");
                ListSelectedRowCollection listData = (ListSelectedRowCollection) c.getReturnData();
                if (listData != null && listData.size() > 0) {
                    // Only the first selected row is used, which matches the single-select lookup;
                    // a key of 0 or less is ignored.
                    long yem_dp_contractsId = (Long) listData.get(0).getPrimaryKeyValue();
                    if (yem_dp_contractsId > 0) {
                        DynamicObject yem_dp_contracts = BusinessDataServiceHelper.loadSingle(yem_dp_contractsId, "yem_cng_impcontract");
                        if (yem_dp_contracts != null) {
                            model.setValue("yem_constractid", yem_dp_contracts.getLong("id"), rowIndex);
                            model.setValue("yem_contract", yem_dp_contracts.getString("billno"), rowIndex);
                            model.setValue("yem_supplier", yem_dp_contracts.getDynamicObject("yem_supplier"), rowIndex);
                            model.setValue("yem_ctcurrency", yem_dp_contracts.getDynamicObject("yem_fromcurr"), rowIndex);
                            model.setValue("yem_ctamount", yem_dp_contracts.getBigDecimal("yem_amount"), rowIndex);
                            model.setValue("yem_ctexrate", yem_dp_contracts.getBigDecimal("yem_exrate"), rowIndex);
                        }
                    }
                }
                break;
            case "backnumber":
                // A null map, as returned by a cancel, skips both the field updates and the save.
                HashMap<String, Object> hashMap = (HashMap<String, Object>) c.getReturnData();
                if (hashMap != null) {
                    model.setValue("yem_creditno", hashMap.get("yem_creditno"));
                    model.setValue("yem_issdate", hashMap.get("yem_issdate"));
                    model.setValue("yem_validdatenew", hashMap.get("yem_validdatenew"));
                    model.setValue("yem_issamtsum", hashMap.get("yem_issamtsum"));
                    // The bill is saved directly through SaveServiceHelper, without running the
                    // form's save operation.
                    SaveServiceHelper.save(new DynamicObject[]{getModel().getDataEntity(true)});
                }
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Holds the new value of the changed field.
        Object newValue = e.getChangeSet()[0].getNewValue();
        BigDecimal value;
        IDataModel model = getModel();
        // Both cases derive from the issue amount sum read before the switch.
        value = (BigDecimal) model.getValue("yem_issamtsum");
        BigDecimal div;
        switch (name) {
            case "yem_bailproportions":
                if (newValue instanceof BigDecimal) {
                    // For example, a proportion of 20 with an issue amount sum of 1000 gives div
                    // 0.2000 and a bail amount of 200.0000.
                    div = BigDecimalUtils.div((BigDecimal) newValue, new BigDecimal(100), 4);
                    model.setValue("yem_bailamtsum", BigDecimalUtils.multiply(value, div, 4));
                }
                break;
            case "yem_bailamtsum":
                if (newValue instanceof BigDecimal) {
                    // This is the reverse direction: an amount of 250 over a sum of 1000 gives div
                    // 0.2500, then a proportion of 25.0000.
                    div = BigDecimalUtils.div((BigDecimal) newValue, value, 4);
                    // The write runs inside beginInit and endInit so it is not handled as a user
                    // change that would re-enter the yem_bailproportions case and overwrite the
                    // amount. updateView then shows the new proportion.
                    model.beginInit();
                    model.setValue("yem_bailproportions", BigDecimalUtils.multiply(new BigDecimal(100), div, 4));
                    model.endInit();
                    getView().updateView("yem_bailproportions");
                }
                break;
        }
    }

    /**
     * Loads every bill of the given type whose billstatus is A and returns their ids as Longs. If
     * none are found, the list is empty. The billType parameter is the only thing that narrows the
     * query.
     */
    public List getBillIdsByMaterial(String billType) {
        List ids = new ArrayList();
        QFilter qFilter = new QFilter("billstatus", "=", "A");
        DynamicObject[] bills = BusinessDataServiceHelper.load(billType, "id,billno", new QFilter[]{qFilter}, null);
        if (null != bills && bills.length > 0) {
            for (int i = 0; i < bills.length; i++) {
                DynamicObject bill = bills[i];
                ids.add(bill.getLong("id"));
            }
        }
        return ids;
    }
}
