/*
 * Drives the entry form of a sales statement bill. A contract entry (yem_sm_salesse_htxx) holds
 * the contracts being settled, and three dependent entries hold outbound lines (ckxx), fee lines
 * (qtxx) and price lines (djxx) that refer back to those contracts by id or bill number. Picking a
 * contract fills its row from the contract bill and from im_saloutbill bills in status C, and
 * removing or changing a contract deletes ckxx and qtxx rows that no longer match any listed
 * contract. Edits to ckxx and qtxx rows re-total quantities and fee amounts per contract onto the
 * contract rows, and the divide operation spreads each contract's estimated amount over its ckxx
 * rows. lockFinalSett runs after most changes and recomputes which fields, rows and toolbar items
 * are editable from the current entries. When the header flag yem_isfinalsett equals "B", the bill
 * is saved at once and yem_setqty on related outbound bill entries is rewritten from every
 * statement carrying that flag.
 */
package yem.wm.sm.bill.salesstatem.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.base.common.utils.BigDecimalUtils;
import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.StringUtils;

/**
 * Holds no fields. Every method reads the current state through getModel() and getView(), so each
 * lock and each total is recomputed from the entries at call time rather than carried between
 * events.
 */
public class SalesStatemBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {


    @Override
    public void afterBindData(EventObject e) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // The locks run in this order. Header fields are handled first and price-row locks second.
        // lockFinalSett runs last: it re-enables every contract row and then disables those
        // referenced by ckxx, qtxx or djxx rows, so its result is the one the user sees.
        SalesStatemBillPlugin.lockByHtxx(model, view);
        SalesStatemBillPlugin.lockByDjxx(view, model);
        this.lockFinalSett(model);
    }


    /**
     * 单价信息中已经选择过合同，则不允许在合同信息中进行修改
     *
     * @param view
     * @param model
     */
    private static void lockByDjxx(IFormView view, IDataModel model) {
        // Collects the contract ids used by price rows, then locks yem_contractno_xx on each
        // contract row whose yem_constractidht is among them. Only positive ids are collected, so
        // a contract row whose id is 0 is never locked here.
        List<Long> ids = new ArrayList<>();
        DynamicObjectCollection yem_sm_salesse_djxxCol = model.getEntryEntity("yem_sm_salesse_djxx");
        for (DynamicObject yem_sm_salesse_djxx : yem_sm_salesse_djxxCol) {
            long yemContractidDj = yem_sm_salesse_djxx.getLong("yem_contractid_dj");
            if (yemContractidDj > 0) {
                ids.add(yemContractidDj);
            }
        }
        List<Integer> indexList = new ArrayList<>();
        DynamicObjectCollection yem_sm_salesse_htxxCol = model.getEntryEntity("yem_sm_salesse_htxx");
        for (DynamicObject yem_sm_salesse_htxx : yem_sm_salesse_htxxCol) {
            // Every contract row is first made editable, so a row whose last price row was deleted
            // is unlocked again. seq is one-based, hence the minus one to get the row index that
            // setEnable takes.
            view.setEnable(true, yem_sm_salesse_htxx.getInt("seq") - 1, new String[]{"yem_contractno_xx"});
            long id = yem_sm_salesse_htxx.getLong("yem_constractidht");
            if (ids.contains(id)) {
                indexList.add(yem_sm_salesse_htxx.getInt("seq") - 1);
            }
        }
        // Locking comes after the reset pass, so the final state of each row depends only on the
        // current price entries.
        for (int index : indexList) {
            view.setEnable(false, index, new String[]{"yem_contractno_xx"});
        }
    }


    @Override
    public void registerListener(EventObject e) {
        // Button-click listeners are attached to these text fields. F7 filtering is attached to the
        // contract basedata fields of contract rows and fee rows.
        TextEdit yemContractnoDd = this.getView().getControl("yem_contractno_dd");
        // Each listener is attached only when the view returns the control, so a layout without
        // that field does not fail here.
        if (yemContractnoDd != null) {
            yemContractnoDd.addButtonClickListener(this);
        }
        TextEdit yem_salectnumber = this.getView().getControl("yem_salectnumber");
        if (yem_salectnumber != null) {
            yem_salectnumber.addButtonClickListener(this);
        }
        BasedataEdit yemContractnoXx = this.getView().getControl("yem_contractno_xx");
        if (yemContractnoXx != null) {
            yemContractnoXx.addBeforeF7SelectListener(this);
        }
        BasedataEdit yemSalectnumberqt = this.getView().getControl("yem_salectnumberqt");
        if (yemSalectnumberqt != null) {
            yemSalectnumberqt.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String key = formOperate.getOperateKey();
        // Only the choiceoutbill operation is intercepted here; every other key passes through
        // unchanged.
        switch (key) {
            case "choiceoutbill": {
                long id = this.getModel().getDataEntity().getLong("id");
                // An id of 0 means the bill has never been stored. It is saved first, with
                // updateModifyDate set to false, and afterDoOperation later reads this entity's id
                // as nowId for the outbound detail form.
                if (id == 0) {
                    OperateOption Option = OperateOption.create();
                    Option.setVariableValue("updateModifyDate", String.valueOf(false));
                    DynamicObject dataEntity = this.getModel().getDataEntity(true);
                    String name = dataEntity.getDynamicObjectType().getName();
                    SaveServiceHelper.saveOperate(name, new DynamicObject[]{dataEntity}, Option);
                }
                break;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        IDataModel model = this.getModel();
        switch (key) {
        }
    }

    private void choiceContractByQt(IDataModel model) {
        String billFormId = "";
        String billname = "";
        // The list to open is chosen from the trade-nature number on the header. Three numbers map
        // to yem_cnb_expcontract and one maps to yem_cnb_salorder. Any other number, or an empty
        // header value, leaves billFormId empty.
        DynamicObject yem_natureoftrade = (DynamicObject) model.getValue("yem_natureoftrade");
        if (yem_natureoftrade != null) {
            String number = yem_natureoftrade.getString("number");
            if (StringUtils.isNotEmpty(number)) {
                switch (number) {
                    case "MYXZ001_SYS":
                    case "MYXZ002_SYS":
                    case "MYXZ003_SYS": {
                        billFormId = "yem_cnb_expcontract";
                        billname = "出口合同(大宗)";
                        break;
                    }
                    case "MYXZ009_SYS": {
                        billFormId = "yem_cnb_salorder";
                        billname = "销售合同(大宗)";
                        break;
                    }
                }
            }
        }
        // Nothing opens when billFormId stayed empty.
        if (StringUtils.isNotEmpty(billFormId)) {
            // The list opens as a modal lookup in view status with single selection, sized 1400 by
            // 800.
            ListShowParameter listpara = new ListShowParameter();
            listpara.setBillFormId(billFormId);
            listpara.setParentPageId(this.getView().getPageId());
            listpara.setMultiSelect(false);
            listpara.setStatus(OperationStatus.VIEW);
            listpara.getOpenStyle().setShowType(ShowType.Modal);
            ListFilterParameter listFilterParameter = new ListFilterParameter();
            List<QFilter> qFilterList = new ArrayList<>();
            QFilter qFilter = new QFilter("billstatus", "=", "C");
            qFilterList.add(qFilter);
            List<Long> listIds = new ArrayList<>();
            DynamicObjectCollection entryEntityCol = model.getEntryEntity("yem_sm_salesse_htxx");
            for (DynamicObject entryEntity : entryEntityCol) {
                long yemConstractidht = entryEntity.getLong("yem_constractidht");
                // Only contracts already on the contract entry are offered, so their positive ids
                // are gathered to narrow the list.
                if (yemConstractidht > 0) {
                    listIds.add(yemConstractidht);
                }
            }
            // With no contract ids the id filter is left out, and the list then shows every bill
            // of that form in status C.
            if (listIds.size() > 0) {
                qFilterList.add(new QFilter("id", "in", listIds));
            }
            listFilterParameter.setQFilters(qFilterList);
            listpara.setListFilterParameter(listFilterParameter);
            listpara.getOpenStyle().setCacheId(listpara.getPageId());
            listpara.setLookUp(true);
            StyleCss inlineStyleCss = new StyleCss();
            inlineStyleCss.setHeight("800");
            inlineStyleCss.setWidth("1400");
            listpara.getOpenStyle().setInlineStyleCss(inlineStyleCss);
            // The action id is the form id followed by qt. This keeps the callback of this lookup
            // apart from the one choiceContract registers with the bare form id.
            CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), billFormId + "qt");
            listpara.setCloseCallBack(closeCallBack);
            listpara.setCaption(billname);
            this.getView().showForm(listpara);
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {

    }


    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Dispatches on the entry that lost rows. Each branch ends with lockFinalSett, so row,
        // field and button locks follow the new entry contents.
        String name = e.getEntryProp().getName();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        switch (name) {
            case "yem_sm_salesse_htxx": {
                // Removing a contract row first deletes outbound and fee rows whose contract is no
                // longer listed. The header fields are then unlocked if no contract number
                // remains.
                SalesStatemBillPlugin.updateOutEntry(model, view);
                SalesStatemBillPlugin.updateFeeEntry(model, view);
                SalesStatemBillPlugin.lockByHtxx(model, view);
                this.lockFinalSett(model);
                break;
            }
            case "yem_sm_salesse_ckxx": {
                // reCalculate runs before the settlement rebuild. When yem_isfinalsett is "B" it
                // saves the bill, so the stored ckxx rows no longer include the deleted ones by
                // the time backOutBill queries stored statements.
                this.reCalculate(model);
                //是否在入库明细单删除时，重置是否全部结算
                Object value = model.getValue("yem_isfinalsett");
                // A null flag skips the rebuild. Otherwise the static backOutBill acts only when
                // the flag is "B", and it rewrites yem_setqty for the outbound entries of every
                // contract still listed.
                if (value != null) {
                    List<Long> constractIds = new ArrayList<>();
                    DynamicObjectCollection entryEntityCol = model.getEntryEntity("yem_sm_salesse_htxx");
                    for (DynamicObject entryEntity : entryEntityCol) {
                        long yemConstractid = entryEntity.getLong("yem_constractidht");
                        if (yemConstractid > 0) {
                            constractIds.add(yemConstractid);
                        }
                    }
                    SalesStatemBillPlugin.backOutBill(value, constractIds);
                }
                this.lockFinalSett(model);
                break;
            }
            case "yem_sm_salesse_qtxx": {
                // Deleting fee rows re-totals the fee amounts per contract number onto the
                // contract rows.
                this.reCalculateByQt(model);
                this.lockFinalSett(model);
                break;
            }
            case "yem_sm_salesse_djxx": {
                // lockByDjxx is followed by lockFinalSett, which recomputes the same row locks
                // with ckxx and qtxx references included.
                SalesStatemBillPlugin.lockByDjxx(view, model);
                this.lockFinalSett(model);
                break;
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Only the first change in the set is used. For a field changed in several rows at once,
        // the value and the row index come from the first change.
        Object newValue = e.getChangeSet()[0].getNewValue();
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if (StringUtils.isNotEmpty(name)) {
            switch (name) {
                case "yem_ispurdetsett": {
                    // Changing yem_ispurdetsett drops every outbound row, whatever the new value
                    // is.
                    model.deleteEntryData("yem_sm_salesse_ckxx");
                    this.lockFinalSett(model);
                    break;
                }
                case "yem_contractno_xx": {
                    // A changed contract basedata on a contract row reloads that row from the
                    // contract bill, or clears it when the new value is null.
                    this.htxxConstract(model, newValue, rowIndex);
                    break;
                }
                case "yem_contractno_dd": {
                    // Clearing the number text also zeroes the row's contract id. The cleanup
                    // below matches ckxx rows by id and qtxx rows by number, so lines of that
                    // contract are removed by both checks.
                    if (StringUtils.isEmpty((String) newValue)) {
                        this.getModel().setValue("yem_constractidht", 0, rowIndex);
                    }
                    SalesStatemBillPlugin.lockByHtxx(model, view);
                    SalesStatemBillPlugin.updateOutEntry(model, view);
                    SalesStatemBillPlugin.updateFeeEntry(model, view);
                    break;
                }
                case "yem_qtfeeamtexclud": {
                    // An edit to a fee amount re-totals the fee entry per contract number.
                    this.reCalculateByQt(model);
                    break;
                }
                case "yem_inqtyunsettled":
                case "yem_prices":
                case "yem_amounts": {
                    // Edits to the quantity, price or amount of a ckxx row re-total the settled
                    // quantity per contract.
                    this.reCalculate(model);
                    break;
                }
                case "yem_salectnumber": {
                    // yem_salectnumber is also written when a fee row's contract is picked through
                    // yem_salectnumberqt. The contract-row locks are rerun so that they follow fee
                    // references.
                    this.lockFinalSett(model);
                    break;
                }
                case "yem_salectnumberqt": {
                    // Uses the same two-step lookup as htxxConstract. The basedata record gives
                    // yem_billid and yem_billkey, which name the contract bill to load, and that
                    // bill's number and id are copied to the fee row at rowIndex.
                    DynamicObject yem_salectnumberqt = (DynamicObject) model.getValue("yem_salectnumberqt");
                    if (yem_salectnumberqt != null) {
                        DynamicObject yem_bd_contractinfor = BusinessDataServiceHelper.loadSingle(yem_salectnumberqt.getPkValue(), "yem_bd_contractinfor");
                        if (yem_bd_contractinfor != null) {
                            long yemBillid = yem_bd_contractinfor.getLong("yem_billid");
                            String yemBillkey = yem_bd_contractinfor.getString("yem_billkey");
                            if (yemBillid > 0 && StringUtils.isNotEmpty(yemBillkey)) {
                                DynamicObject expcontract = BusinessDataServiceHelper.loadSingle(yemBillid, yemBillkey);
                                if (expcontract != null) {
                                    model.setValue("yem_salectnumber", expcontract.getString("billno"), rowIndex);
                                    model.setValue("yem_constractidqt", expcontract.getLong("id"), rowIndex);
                                }
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    private void htxxConstract(IDataModel model, Object newValue, int rowIndex) {
        // A null value means the contract basedata was cleared. Only the id and the number of that
        // row are reset; totals such as yem_ctquantity keep their values.
        if (newValue == null) {
            this.getModel().setValue("yem_constractidht", 0, rowIndex);
            this.getModel().setValue("yem_contractno_dd", "", rowIndex);
        } else {
            DynamicObject yem_contractno_xx = (DynamicObject) model.getValue("yem_contractno_xx", rowIndex);
            if (yem_contractno_xx != null) {
                // yem_bd_contractinfor is loaded by the basedata key. Its yem_billid and
                // yem_billkey name the actual contract bill, and both must be set before the
                // second load is tried.
                DynamicObject yem_bd_contractinfor = BusinessDataServiceHelper.loadSingle(yem_contractno_xx.getPkValue(), "yem_bd_contractinfor");
                if (yem_bd_contractinfor != null) {
                    long yemBillid = yem_bd_contractinfor.getLong("yem_billid");
                    String yemBillkey = yem_bd_contractinfor.getString("yem_billkey");
                    if (yemBillid > 0 && StringUtils.isNotEmpty(yemBillkey)) {
                        DynamicObject expcontract = BusinessDataServiceHelper.loadSingle(yemBillid, yemBillkey);
                        if (expcontract != null) {
                            DynamicObjectCollection yem_materialentryCol = expcontract.getDynamicObjectCollection("yem_materialentry");
                            BigDecimal qty = BigDecimal.ZERO;
                            // The contract quantity is the sum of yem_qty over all material rows,
                            // with 7 passed as the scale argument. For material rows of 100 and 50
                            // the contract row gets 150.
                            for (DynamicObject yem_materialentry : yem_materialentryCol) {
                                qty = BigDecimalUtils.add(yem_materialentry.getBigDecimal("yem_qty"), qty, 7);
                            }
                            model.setValue("yem_contractno_dd", expcontract.getString("billno"), rowIndex);
                            model.setValue("yem_ctquantity", qty, rowIndex);
                            // Unit and tax rate come from the first material row only. An empty
                            // material entry leaves them unchanged.
                            if (yem_materialentryCol != null && yem_materialentryCol.size() > 0) {
                                DynamicObject dynamicObjectFirst = yem_materialentryCol.get(0);
                                if (dynamicObjectFirst != null) {
                                    model.setValue("yem_unitmeasure", dynamicObjectFirst.getDynamicObject("yem_unit"), rowIndex);
                                    model.setValue("yem_taxrate_dd", dynamicObjectFirst.getBigDecimal("yem_taxratevalue"), rowIndex);
                                }
                            }
                            model.setValue("yem_constractidht", expcontract.getPkValue(), rowIndex);
                            // Only the first contract row fills the header currency and customer,
                            // and only while those are still empty, so existing header values are
                            // not overwritten.
                            if (rowIndex == 0) {
                                Object yem_fromcurr = model.getValue("yem_fromcurr");  //原币
                                if (yem_fromcurr == null) {
                                    model.setValue("yem_fromcurr", expcontract.getDynamicObject("yem_fromcurr"));
                                }
                                Object yem_customer = model.getValue("yem_customer"); //客户
                                if (yem_customer == null) {
                                    model.setValue("yem_customer", expcontract.getDynamicObject("yem_customer"));
                                }
                            }
                            // The outbound quantity totals qty over every entry of the
                            // im_saloutbill bills in status C that have an entry pointing at this
                            // contract through mainbillid.
                            String selectfields = DynamicObjectUtil.getSelectfieldsFast("im_saloutbill", new String[]{"billentry"});
                            DynamicObject[] im_saloutbillCol = BusinessDataServiceHelper.load("im_saloutbill", selectfields, new QFilter[]{new QFilter("billentry.mainbillid", "=", expcontract.getPkValue()),
                                    new QFilter("billstatus", "=", "C")});
                            BigDecimal outQty = BigDecimal.ZERO;
                            for (DynamicObject im_saloutbill : im_saloutbillCol) {
                                DynamicObjectCollection billentryCol = im_saloutbill.getDynamicObjectCollection("billentry");
                                for (DynamicObject billentry : billentryCol) {
                                    outQty = BigDecimalUtils.add(outQty, billentry.getBigDecimal("qty"), 7);
                                }
                            }
                            // The number and id are written again after the outbound total. This
                            // time the id is read as a long from the id field rather than taken as
                            // the pk object.
                            model.setValue("yem_orderquantity", outQty, rowIndex);
                            model.setValue("yem_contractno_dd", expcontract.getString("billno"), rowIndex);
                            model.setValue("yem_constractidht", expcontract.getLong("id"), rowIndex);
                        }
                    }
                }
            }
        }
    }

    private static void lockByHtxx(IDataModel model, IFormView view) {
        // Header currency, trade nature and customer are locked as soon as any contract row has a
        // number, because choiceContract and beforeF7Select filter contracts by these values. With
        // no numbered row they become editable again.
        boolean flag = false;
        DynamicObjectCollection yem_sm_salesse_htxxCol = model.getEntryEntity("yem_sm_salesse_htxx");
        for (DynamicObject yem_sm_salesse_htxx : yem_sm_salesse_htxxCol) {
            String yem_contractno_dd = yem_sm_salesse_htxx.getString("yem_contractno_dd");
            if (StringUtils.isNotEmpty(yem_contractno_dd)) {
                flag = true;
                break;
            }
        }
        if (flag) {
            view.setEnable(false, new String[]{"yem_fromcurr", "yem_natureoftrade", "yem_customer"});
        } else {
            view.setEnable(true, new String[]{"yem_fromcurr", "yem_natureoftrade", "yem_customer"});
        }
    }

    private static void updateOutEntry(IDataModel model, IFormView view) {
        // Keeps ckxx rows only for contracts still listed. The positive contract ids of the
        // contract rows form the keep set, and every ckxx row outside it is deleted, including one
        // whose yem_constractid is 0.
        DynamicObjectCollection yem_sm_salesse_htxxCol = model.getEntryEntity("yem_sm_salesse_htxx");
        List<Long> constractIds = new ArrayList<>();
        for (DynamicObject yem_sm_salesse_htxx : yem_sm_salesse_htxxCol) {
            long yemConstractidht = yem_sm_salesse_htxx.getLong("yem_constractidht");
            if (yemConstractidht > 0) {
                constractIds.add(yemConstractidht);
            }
        }
        List<Integer> arrs = new ArrayList<>();
        DynamicObjectCollection yem_sm_salesse_ckxxCol = model.getEntryEntity("yem_sm_salesse_ckxx");
        for (DynamicObject yem_sm_salesse_ckxx : yem_sm_salesse_ckxxCol) {
            long yemConstractid = yem_sm_salesse_ckxx.getLong("yem_constractid");
            if (!constractIds.contains(yemConstractid)) {
                arrs.add(yem_sm_salesse_ckxx.getInt("seq") - 1);
            }
        }
        if (arrs.size() > 0) {
            // Row indexes are collected first and then deleted in a single deleteEntryRows call,
            // rather than one by one while iterating the entry.
            int[] removeArr = new int[arrs.size()];
            for (int i = 0; i < arrs.size(); i++) {
                removeArr[i] = arrs.get(i);
            }
            model.deleteEntryRows("yem_sm_salesse_ckxx", removeArr);
        }
    }

    private static void updateFeeEntry(IDataModel model, IFormView view) {
        // Does the same cleanup for fee rows, matched by contract bill number instead of id. A fee
        // row with an empty yem_salectnumber is never in the keep list, so it is deleted too.
        // Example: with contract rows A and B, fee rows A, C and blank lose C and blank.
        DynamicObjectCollection yem_sm_salesse_htxxCol = model.getEntryEntity("yem_sm_salesse_htxx");
        List<String> constracts = new ArrayList<>();
        for (DynamicObject yem_sm_salesse_htxx : yem_sm_salesse_htxxCol) {
            String yem_contractno_dd = yem_sm_salesse_htxx.getString("yem_contractno_dd");
            if (StringUtils.isNotEmpty(yem_contractno_dd)) {
                constracts.add(yem_contractno_dd);
            }
        }
        List<Integer> removeList = new ArrayList<>();
        DynamicObjectCollection yem_sm_salesse_qtxxCol = model.getEntryEntity("yem_sm_salesse_qtxx");
        for (DynamicObject yem_sm_salesse_qtxx : yem_sm_salesse_qtxxCol) {
            String yem_salectnumber = yem_sm_salesse_qtxx.getString("yem_salectnumber");
            if (!constracts.contains(yem_salectnumber)) {
                removeList.add(yem_sm_salesse_qtxx.getInt("seq") - 1);
            }
        }
        if (removeList.size() > 0) {
            int[] removeArr = new int[removeList.size()];
            for (int i = 0; i < removeList.size(); i++) {
                removeArr[i] = removeList.get(i);
            }
            model.deleteEntryRows("yem_sm_salesse_qtxx", removeArr);
        }
    }

    private void choiceContract(IDataModel model) {
        // Defaults to the export contract list. A trade-nature number outside the four known cases
        // keeps that default but leaves the caption empty.
        String billFormId = "yem_cnb_expcontract";
        String billname = "";
        DynamicObject yem_natureoftrade = (DynamicObject) model.getValue("yem_natureoftrade");
        if (yem_natureoftrade != null) {
            String number = yem_natureoftrade.getString("number");
            if (StringUtils.isNotEmpty(number)) {
                switch (number) {
                    case "MYXZ001_SYS":
                    case "MYXZ002_SYS":
                    case "MYXZ003_SYS": {
                        billFormId = "yem_cnb_expcontract";
                        billname = "出口合同(大宗)";
                        break;
                    }
                    case "MYXZ009_SYS": {
                        billFormId = "yem_cnb_salorder";
                        billname = "销售合同(大宗)";
                        break;
                    }
                }
            }
        }
        ListShowParameter listpara = new ListShowParameter();
        listpara.setBillFormId(billFormId);
        listpara.setParentPageId(this.getView().getPageId());
        listpara.setMultiSelect(false);
        listpara.setStatus(OperationStatus.VIEW);
        listpara.getOpenStyle().setShowType(ShowType.Modal);
        ListFilterParameter listFilterParameter = new ListFilterParameter();
        List<QFilter> qFilterList = new ArrayList<>();
        QFilter qFilter = new QFilter("billstatus", "=", "C");
        qFilterList.add(qFilter);
        // Each header value narrows the list only when it is set: trade nature, customer, org and
        // currency each add an equality filter.
        if (yem_natureoftrade != null) {
            qFilterList.add(new QFilter("yem_tradeproperty.id", "=", yem_natureoftrade.getPkValue()));
        }
        DynamicObject yem_customer = (DynamicObject) model.getValue("yem_customer");
        if (yem_customer != null) {
            qFilterList.add(new QFilter("yem_customer.id", "=", yem_customer.getPkValue()));
        }
        //业务单元
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org != null) {
            qFilterList.add(new QFilter("org.id", "=", org.getPkValue()));
        }

        DynamicObject yem_fromcurr = (DynamicObject) model.getValue("yem_fromcurr");
        if (yem_fromcurr != null) {
            qFilterList.add(new QFilter("yem_fromcurr.id", "=", yem_fromcurr.getPkValue()));
        }
        List<String> constractList = new ArrayList<>();
        DynamicObjectCollection yem_sm_salesse_htxxCol = model.getEntryEntity("yem_sm_salesse_htxx");
        for (DynamicObject yem_sm_salesse_htxx : yem_sm_salesse_htxxCol) {
            String yem_contractno_dd = yem_sm_salesse_htxx.getString("yem_contractno_dd");
            if (StringUtils.isNotEmpty(yem_contractno_dd)) {
                constractList.add(yem_contractno_dd);
            }
        }
        // Bill numbers already on contract rows are excluded, so the same contract cannot be
        // picked twice. The filter is left out when no row has a number.
        if (constractList.size() > 0) {
            qFilterList.add(new QFilter("billno", "not in", constractList));
        }
        listFilterParameter.setQFilters(qFilterList);
        listpara.setListFilterParameter(listFilterParameter);
        listpara.getOpenStyle().setCacheId(listpara.getPageId());
        listpara.setLookUp(true);
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setHeight("800");
        inlineStyleCss.setWidth("1400");
        listpara.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        // The callback action id is the bare form id, either yem_cnb_expcontract or
        // yem_cnb_salorder.
        CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), billFormId);
        listpara.setCloseCallBack(closeCallBack);
        listpara.setCaption(billname);
        this.getView().showForm(listpara);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        IDataModel model = this.getModel();
        if (StringUtils.isNotEmpty(actionId)) {
            // Only the action id yem_outbillmx is handled. The rows returned by the outbound
            // detail form are merged into ckxx, and then the row and button locks are refreshed.
            switch (actionId) {
                case "yem_outbillmx": {
                    //出库单回调
                    this.backOutBill(closedCallBackEvent, model);
                    this.lockFinalSett(model);
                    break;
                }
            }
        }
    }

    /**
     * 控制是否全部结算状态
     *
     * @param model
     */
    private void lockFinalSett(IDataModel model) {
        //锁入库明细结算数量是否全部结算
        List<Long> ids = new ArrayList<>();
        List<String> strings = new ArrayList<>();
        DynamicObjectCollection yem_sm_salesse_ckxxCol = model.getEntryEntity("yem_sm_salesse_ckxx");
        DynamicObjectCollection yem_sm_salesse_qtxxCol = model.getEntryEntity("yem_sm_salesse_qtxx");
        // Gathers the contract ids referenced by outbound rows and price rows, and the contract
        // numbers referenced by fee rows. A contract row that matches any of them, by id or by
        // number, is locked.
        for (DynamicObject yem_sm_salesse_ckxx : yem_sm_salesse_ckxxCol) {
            long yemConstractid = yem_sm_salesse_ckxx.getLong("yem_constractid");
            if (yemConstractid > 0) {
                ids.add(yemConstractid);
            }
        }
        for (DynamicObject yem_sm_salesse_qtxx : yem_sm_salesse_qtxxCol) {
            String str = yem_sm_salesse_qtxx.getString("yem_salectnumber");
            if (StringUtils.isNotEmpty(str)) {
                strings.add(str);
            }
        }
        for (DynamicObject yem_sm_salesse_djxx : model.getEntryEntity("yem_sm_salesse_djxx")) {
            long yemContractidDj = yem_sm_salesse_djxx.getLong("yem_contractid_dj");
            if (yemContractidDj > 0) {
                ids.add(yemContractidDj);
            }
        }
        List<Integer> indexList = new ArrayList<>();
        DynamicObjectCollection yem_sm_salesse_htxxCol = model.getEntryEntity("yem_sm_salesse_htxx");
        for (DynamicObject yem_sm_salesse_htxx : yem_sm_salesse_htxxCol) {
            if (ids.contains(yem_sm_salesse_htxx.getLong("yem_constractidht"))) {
                indexList.add(yem_sm_salesse_htxx.getInt("seq") - 1);
            }
            // A row matched both by id and by number is added once, because the contains check
            // keeps duplicates out of indexList.
            if (strings.contains(yem_sm_salesse_htxx.getString("yem_contractno_dd"))) {
                int i = yem_sm_salesse_htxx.getInt("seq") - 1;
                if (!indexList.contains(i)) {
                    indexList.add(i);
                }
            }
        }
        // yem_isfinalsett can be changed only while the outbound entry is empty.
        if (yem_sm_salesse_ckxxCol != null && yem_sm_salesse_ckxxCol.size() > 0) {
            this.getView().setEnable(false, new String[]{"yem_isfinalsett"});
        } else {
            this.getView().setEnable(true, new String[]{"yem_isfinalsett"});
        }
        // All contract rows are re-enabled before the matched ones are disabled, so a contract
        // that lost its last reference becomes editable again.
        for (DynamicObject yem_sm_salesse_htxx : yem_sm_salesse_htxxCol) {
            this.getView().setEnable(true, yem_sm_salesse_htxx.getInt("seq") - 1, new String[]{"yem_contractno_xx"});
        }
        for (int index : indexList) {
            this.getView().setEnable(false, index, new String[]{"yem_contractno_xx"});
        }
        //删除按钮锁定
        DynamicObjectCollection yem_sm_salesse_djxxCol = model.getEntryEntity("yem_sm_salesse_djxx");
        // The toolbar item yem_advconbaritemap13 stays disabled while any one of the outbound, fee
        // or price entries has a row.
        if (yem_sm_salesse_ckxxCol.size() > 0 || yem_sm_salesse_qtxxCol.size() > 0 || yem_sm_salesse_djxxCol.size() > 0) {
            this.getView().setEnable(false, new String[]{"yem_advconbaritemap13"});
        } else {
            this.getView().setEnable(true, new String[]{"yem_advconbaritemap13"});
        }
    }

    /**
     * 计算退回出库数量
     *
     * @param model
     */
    private void backOutBill(ClosedCallBackEvent closedCallBackEvent, IDataModel model) {
        // The returned data is read as a list of entry objects from yem_outbillmx. A null return
        // skips the merge, the save and the recalculation.
        List<DynamicObject> returnData = (List<DynamicObject>) closedCallBackEvent.getReturnData();
        Object value = model.getValue("yem_isfinalsett");
        if (returnData != null) {
            List<Long> constractIds = new ArrayList<>();
            for (DynamicObject yem_entryentity : returnData) {
                long yemEntryid = yem_entryentity.getLong("yem_entryid");  //入库明细序号,主键
                long id = yem_entryentity.getLong("yem_constractid");
                if (id > 0) {
                    constractIds.add(id);
                }
                boolean flag = false;
                // Rows are matched on yem_entryid. A returned line already on the bill overwrites
                // the existing row in place through set, and an unmatched line becomes a new row,
                // so returning the same outbound line again does not duplicate it.
                DynamicObjectCollection yem_sm_salesse_ckxxCol = model.getEntryEntity("yem_sm_salesse_ckxx");
                for (DynamicObject yem_sm_salesse_ckxx : yem_sm_salesse_ckxxCol) {
                    long yemSmCkxx = yem_sm_salesse_ckxx.getLong("yem_entryid");
                    if (yemEntryid == yemSmCkxx) {
                        flag = true;
                        yem_sm_salesse_ckxx.set("yem_constratnumber", yem_entryentity.getString("yem_constratnumber"));
                        yem_sm_salesse_ckxx.set("yem_outbillnumber", yem_entryentity.getString("yem_outbillnumber"));
                        yem_sm_salesse_ckxx.set("yem_material", yem_entryentity.getDynamicObject("yem_material"));
                        yem_sm_salesse_ckxx.set("yem_inboundquantity", yem_entryentity.getBigDecimal("yem_inboundquantity"));
                        yem_sm_salesse_ckxx.set("yem_inqtyunsettled", yem_entryentity.getBigDecimal("yem_inqtyunsettled"));
                        yem_sm_salesse_ckxx.set("yem_units", yem_entryentity.getDynamicObject("yem_units"));
                        yem_sm_salesse_ckxx.set("yem_prices", yem_entryentity.getBigDecimal("yem_prices"));
                        yem_sm_salesse_ckxx.set("yem_amounts", yem_entryentity.getBigDecimal("yem_amounts"));
                        yem_sm_salesse_ckxx.set("yem_constractid", yem_entryentity.getLong("yem_constractid"));
                        yem_sm_salesse_ckxx.set("yem_outbillid", yem_entryentity.getLong("yem_outbillid"));
                        break;
                    }
                }
                if (!flag) {
                    // New rows are filled through model.setValue one field at a time. This
                    // includes yem_entryid, which is what the next return from this form is
                    // matched against.
                    int row = model.createNewEntryRow("yem_sm_salesse_ckxx");
                    model.setValue("yem_constratnumber", yem_entryentity.getString("yem_constratnumber"), row);
                    model.setValue("yem_outbillnumber", yem_entryentity.getString("yem_outbillnumber"), row);
                    model.setValue("yem_material", yem_entryentity.getDynamicObject("yem_material"), row);
                    model.setValue("yem_inboundquantity", yem_entryentity.getBigDecimal("yem_inboundquantity"), row);
                    model.setValue("yem_inqtyunsettled", yem_entryentity.getBigDecimal("yem_inqtyunsettled"), row);
                    model.setValue("yem_units", yem_entryentity.getDynamicObject("yem_units"), row);
                    model.setValue("yem_prices", yem_entryentity.getBigDecimal("yem_prices"), row);
                    model.setValue("yem_amounts", yem_entryentity.getBigDecimal("yem_amounts"), row);
                    model.setValue("yem_constractid", yem_entryentity.getLong("yem_constractid"), row);
                    model.setValue("yem_outbillid", yem_entryentity.getLong("yem_outbillid"), row);
                    model.setValue("yem_entryid", yemEntryid, row);
                }
            }
            //查询已经全部结算的数量存在情况
            if ("B".equals(value)) {
                // With the flag at "B" the bill is saved before the static backOutBill runs, so
                // its query over stored statements includes the rows just merged. The ckxx grid is
                // then refreshed to show the values written through set.
                OperateOption Option = OperateOption.create();
                Option.setVariableValue("updateModifyDate", String.valueOf(false));
                DynamicObject dataEntity = this.getModel().getDataEntity(true);
                String name = dataEntity.getDynamicObjectType().getName();
                SaveServiceHelper.saveOperate(name, new DynamicObject[]{dataEntity}, Option);
                this.getView().updateView("yem_sm_salesse_ckxx");
            }
            // The contract ids come from the returned lines, so only the outbound bills of those
            // contracts get yem_setqty rewritten. reCalculate then re-totals the quantities per
            // contract.
            SalesStatemBillPlugin.backOutBill(value, constractIds);
            this.reCalculate(model);
        }
    }

    /**
     * 把入库单已经结算的入库单号数量相加之后减掉
     *
     * @param value
     * @param ids
     */
    private static void backOutBill(Object value, List<Long> ids) {
        // Does nothing unless the flag is "B". It totals the settled quantity per outbound entry
        // across stored statements in status A, B or C that carry the same flag and list one of
        // the contracts. Each total is then written to yem_setqty of the matching im_saloutbill
        // entry.
        if ("B".equals(value)) {
            String salesstatemSelectfields = DynamicObjectUtil.getSelectfieldsFast("yem_sm_salesstatem", new String[]{"yem_sm_salesse_ckxx"});
            DynamicObject[] yem_sm_salesstatemCol = BusinessDataServiceHelper.load("yem_sm_salesstatem", salesstatemSelectfields, new QFilter[]{new QFilter("billstatus", "in", new String[]{"A", "B", "C"}),
                    new QFilter("yem_isfinalsett", "=", "B"),
                    new QFilter("yem_sm_salesse_htxx.yem_constractidht", "in", ids)});
            // The key is yem_entryid, which is compared below against the im_saloutbill entry id,
            // and rows whose id is 0 are skipped. Example: two flagged statements holding entry 55
            // with 3 and 4 give 55 → 7.
            Map<Long, BigDecimal> entryAndQty = new HashMap<>();
            for (DynamicObject yem_sm_salesstatem : yem_sm_salesstatemCol) {
                DynamicObjectCollection yem_sm_salesse_ckxxCol = yem_sm_salesstatem.getDynamicObjectCollection("yem_sm_salesse_ckxx");
                for (DynamicObject yem_sm_salesse_ckxx : yem_sm_salesse_ckxxCol) {
                    long yemEntryid = yem_sm_salesse_ckxx.getLong("yem_entryid"); //结算单据序号
                    BigDecimal yemInqtyunsettled = yem_sm_salesse_ckxx.getBigDecimal("yem_inqtyunsettled");  //结算数量
                    if (yemEntryid > 0) {
                        if (!entryAndQty.containsKey(yemEntryid)) {
                            entryAndQty.put(yemEntryid, yemInqtyunsettled);
                        } else {
                            BigDecimal bigDecimal = entryAndQty.get(yemEntryid);
                            entryAndQty.put(yemEntryid, BigDecimalUtils.add(yemInqtyunsettled, bigDecimal, 7));
                        }
                    }
                }
            }
            String im_saloutbillSelectfields = DynamicObjectUtil.getSelectfieldsFast("im_saloutbill", new String[]{"billentry"});
            DynamicObject[] im_saloutbillCol = BusinessDataServiceHelper.load("im_saloutbill", im_saloutbillSelectfields, new QFilter[]{new QFilter("billstatus", "=", "C"),
                    new QFilter("billentry.mainbillid", "in", ids)});
            for (DynamicObject im_saloutbill : im_saloutbillCol) {
                DynamicObjectCollection billentryCol = im_saloutbill.getDynamicObjectCollection("billentry");
                for (DynamicObject billentry : billentryCol) {
                    long id = billentry.getLong("id");
                    // An entry that no flagged statement refers to is reset to zero, so a quantity
                    // released by a removed ckxx row disappears from yem_setqty.
                    if (entryAndQty.containsKey(id)) {
                        billentry.set("yem_setqty", entryAndQty.get(id));
                    } else {
                        billentry.set("yem_setqty", BigDecimal.ZERO);
                    }
                }
            }
            // All loaded outbound bills are saved in one call, including those whose entries were
            // only reset.
            SaveServiceHelper.save(im_saloutbillCol);
        }
    }

    /**
     * 各个参数金额重置
     *
     * @param model
     */
    private void reCalculate(IDataModel model) {
        // Groups ckxx rows by contract id and writes the summed settled quantity to yem_difqty of
        // each contract row. A contract row with no ckxx rows gets zero, and a row with no
        // contract id is left alone. Example: ckxx rows of contract 7 holding 3 and 5 put 8 on
        // that contract row.
        Map<Long, BigDecimal> datasByAmount = new HashMap<>();
        Map<Long, BigDecimal> datasByQty = new HashMap<>();
        DynamicObjectCollection yem_sm_salesse_ckxxCol = model.getEntryEntity("yem_sm_salesse_ckxx");
        for (DynamicObject yem_sm_salesse_ckxx : yem_sm_salesse_ckxxCol) {
            long yemConstractid = yem_sm_salesse_ckxx.getLong("yem_constractid");
            BigDecimal yemAmounts = yem_sm_salesse_ckxx.getBigDecimal("yem_amounts");
            BigDecimal yemInqtyunsettled = yem_sm_salesse_ckxx.getBigDecimal("yem_inqtyunsettled");
            if (yemConstractid > 0) {
                if (!datasByAmount.containsKey(yemConstractid)) {
                    datasByAmount.put(yemConstractid, yemAmounts);
                } else {
                    BigDecimal bigDecimal = datasByAmount.get(yemConstractid);
                    datasByAmount.put(yemConstractid, BigDecimalUtils.add(bigDecimal, yemAmounts, 7));
                }
                if (!datasByQty.containsKey(yemConstractid)) {
                    datasByQty.put(yemConstractid, yemInqtyunsettled);
                } else {
                    BigDecimal bigDecimal = datasByQty.get(yemConstractid);
                    datasByQty.put(yemConstractid, BigDecimalUtils.add(bigDecimal, yemInqtyunsettled, 7));
                }
            }
        }
        DynamicObjectCollection yem_sm_salesse_htxxCol = model.getEntryEntity("yem_sm_salesse_htxx");
        for (DynamicObject yem_sm_salesse_htxx : yem_sm_salesse_htxxCol) {
            int seq = yem_sm_salesse_htxx.getInt("seq") - 1;
            long yemConstractidht = yem_sm_salesse_htxx.getLong("yem_constractidht");
            if (yemConstractidht > 0) {
                if (datasByQty.containsKey(yemConstractidht)) {
                    model.setValue("yem_difqty", datasByQty.get(yemConstractidht), seq);
                } else {
                    model.setValue("yem_difqty", BigDecimal.ZERO, seq);
                }
            }
        }
        //查询已经全部结算的数量存在情况
        Object value = model.getValue("yem_isfinalsett");
        // With the flag at "B" the bill is saved at once, without a separate save action, so the
        // stored statement keeps step with the rows that the static backOutBill sums.
        if ("B".equals(value)) {
            OperateOption Option = OperateOption.create();
            Option.setVariableValue("updateModifyDate", String.valueOf(false));
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            String name = dataEntity.getDynamicObjectType().getName();
            SaveServiceHelper.saveOperate(name, new DynamicObject[]{dataEntity}, Option);
        }
    }

    /**
     * 各个参数金额重置
     *
     * @param model
     */
    private void reCalculateByQt(IDataModel model) {
        // Does the same grouping for fees, keyed by contract bill number. Fee rows of 200 and 300
        // in yem_qtfeeamtexclud for one number put 500 into yem_ctpayamt_dd of the contract row
        // with that number, and numbered contract rows without fees get zero.
        Map<String, BigDecimal> datasByAmount = new HashMap<>();
        DynamicObjectCollection yem_sm_salesse_qtxxCol = model.getEntryEntity("yem_sm_salesse_qtxx");
        for (DynamicObject yem_sm_salesse_qtxx : yem_sm_salesse_qtxxCol) {
            String yem_salectnumber = yem_sm_salesse_qtxx.getString("yem_salectnumber");
            BigDecimal yem_qtfeeamtexclud = yem_sm_salesse_qtxx.getBigDecimal("yem_qtfeeamtexclud");
            if (StringUtils.isNotEmpty(yem_salectnumber)) {
                if (!datasByAmount.containsKey(yem_salectnumber)) {
                    datasByAmount.put(yem_salectnumber, yem_qtfeeamtexclud);
                } else {
                    BigDecimal bigDecimal = datasByAmount.get(yem_salectnumber);
                    datasByAmount.put(yem_salectnumber, BigDecimalUtils.add(bigDecimal, yem_qtfeeamtexclud, 7));
                }
            }
        }
        DynamicObjectCollection yem_sm_salesse_htxxCol = model.getEntryEntity("yem_sm_salesse_htxx");
        for (DynamicObject yem_sm_salesse_htxx : yem_sm_salesse_htxxCol) {
            int seq = yem_sm_salesse_htxx.getInt("seq") - 1;
            String yem_contractno_dd = yem_sm_salesse_htxx.getString("yem_contractno_dd");
            if (StringUtils.isNotEmpty(yem_contractno_dd)) {
                if (datasByAmount.containsKey(yem_contractno_dd)) {
                    model.setValue("yem_ctpayamt_dd", datasByAmount.get(yem_contractno_dd), seq);
                } else {
                    model.setValue("yem_ctpayamt_dd", BigDecimal.ZERO, seq);
                }
            }
        }
        this.getView().updateView("yem_sm_salesse_htxx");
    }

    /**
     * 大宗那边出口合同回调回调，合同添加
     *
     * @param closedCallBackEvent
     * @param model
     */
    private static void exPcontract(ClosedCallBackEvent closedCallBackEvent, IDataModel model) {
        // Fills the current row of the contract entry from a picked export contract. The first
        // selected row's primary key is read as a long and loaded as yem_cnb_expcontract. The fill
        // follows htxxConstract, except that yem_contractno_xx is not touched and the number and
        // id are not written a second time.
        int rowIndex = model.getEntryCurrentRowIndex("yem_sm_salesse_htxx");
        ListSelectedRowCollection listData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (listData != null && listData.size() > 0) {
            long yem_cnb_expcontract = (long) (listData.get(0).getPrimaryKeyValue());
            if (yem_cnb_expcontract > 0) {
                DynamicObject expcontract = BusinessDataServiceHelper.loadSingle(yem_cnb_expcontract, "yem_cnb_expcontract");
                if (expcontract != null) {
                    DynamicObjectCollection yem_materialentryCol = expcontract.getDynamicObjectCollection("yem_materialentry");
                    BigDecimal qty = BigDecimal.ZERO;
                    for (DynamicObject yem_materialentry : yem_materialentryCol) {
                        qty = BigDecimalUtils.add(yem_materialentry.getBigDecimal("yem_qty"), qty, 7);
                    }
                    model.setValue("yem_contractno_dd", expcontract.getString("billno"), rowIndex);
                    model.setValue("yem_ctquantity", qty, rowIndex);
                    if (yem_materialentryCol != null && yem_materialentryCol.size() > 0) {
                        DynamicObject dynamicObjectFirst = yem_materialentryCol.get(0);
                        if (dynamicObjectFirst != null) {
                            model.setValue("yem_unitmeasure", dynamicObjectFirst.getDynamicObject("yem_unit"), rowIndex);
                            model.setValue("yem_taxrate_dd", dynamicObjectFirst.getBigDecimal("yem_taxratevalue"), rowIndex);
                        }
                    }
                    model.setValue("yem_constractidht", expcontract.getPkValue(), rowIndex);
                    if (rowIndex == 0) {
                        Object yem_fromcurr = model.getValue("yem_fromcurr");  //原币
                        if (yem_fromcurr == null) {
                            model.setValue("yem_fromcurr", expcontract.getDynamicObject("yem_fromcurr"));
                        }
                        Object yem_customer = model.getValue("yem_customer"); //客户
                        if (yem_customer == null) {
                            model.setValue("yem_customer", expcontract.getDynamicObject("yem_customer"));
                        }
                    }
                    String selectfields = DynamicObjectUtil.getSelectfieldsFast("im_saloutbill", new String[]{"billentry"});
                    DynamicObject[] im_saloutbillCol = BusinessDataServiceHelper.load("im_saloutbill", selectfields, new QFilter[]{new QFilter("billentry.mainbillid", "=", expcontract.getPkValue()),
                            new QFilter("billstatus", "=", "C")});
                    BigDecimal outQty = BigDecimal.ZERO;
                    for (DynamicObject im_saloutbill : im_saloutbillCol) {
                        DynamicObjectCollection billentryCol = im_saloutbill.getDynamicObjectCollection("billentry");
                        for (DynamicObject billentry : billentryCol) {
                            outQty = BigDecimalUtils.add(outQty, billentry.getBigDecimal("qty"), 7);
                        }
                    }
                    model.setValue("yem_orderquantity", outQty, rowIndex);
                }
            }
        }
    }

    /**
     * 大宗那边销售合同回调回调，合同添加
     *
     * @param closedCallBackEvent
     * @param model
     */
    private static void salOrder(ClosedCallBackEvent closedCallBackEvent, IDataModel model) {
        // Works the same way as exPcontract, but the key is loaded as yem_cnb_salorder.
        int rowIndex = model.getEntryCurrentRowIndex("yem_sm_salesse_htxx");
        ListSelectedRowCollection listData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (listData != null && listData.size() > 0) {
            long yem_cnb_expcontract = (long) (listData.get(0).getPrimaryKeyValue());
            if (yem_cnb_expcontract > 0) {
                DynamicObject expcontract = BusinessDataServiceHelper.loadSingle(yem_cnb_expcontract, "yem_cnb_salorder");
                if (expcontract != null) {
                    DynamicObjectCollection yem_materialentryCol = expcontract.getDynamicObjectCollection("yem_materialentry");
                    BigDecimal qty = BigDecimal.ZERO;
                    for (DynamicObject yem_materialentry : yem_materialentryCol) {
                        qty = BigDecimalUtils.add(yem_materialentry.getBigDecimal("yem_qty"), qty, 7);
                    }
                    model.setValue("yem_contractno_dd", expcontract.getString("billno"), rowIndex);
                    model.setValue("yem_ctquantity", qty, rowIndex);
                    if (yem_materialentryCol != null && yem_materialentryCol.size() > 0) {
                        DynamicObject dynamicObjectFirst = yem_materialentryCol.get(0);
                        if (dynamicObjectFirst != null) {
                            model.setValue("yem_unitmeasure", dynamicObjectFirst.getDynamicObject("yem_unit"), rowIndex);
                            model.setValue("yem_taxrate_dd", dynamicObjectFirst.getBigDecimal("yem_taxratevalue"), rowIndex);
                        }
                    }
                    model.setValue("yem_constractidht", expcontract.getPkValue(), rowIndex);
                    if (rowIndex == 0) {
                        Object yem_fromcurr = model.getValue("yem_fromcurr");  //原币
                        if (yem_fromcurr == null) {
                            model.setValue("yem_fromcurr", expcontract.getDynamicObject("yem_fromcurr"));
                        }
                        Object yem_customer = model.getValue("yem_customer"); //客户
                        if (yem_customer == null) {
                            model.setValue("yem_customer", expcontract.getDynamicObject("yem_customer"));
                        }
                    }
                    String selectfields = DynamicObjectUtil.getSelectfieldsFast("im_saloutbill", new String[]{"billentry"});
                    DynamicObject[] im_saloutbillCol = BusinessDataServiceHelper.load("im_saloutbill", selectfields, new QFilter[]{new QFilter("billentry.mainbillid", "=", expcontract.getPkValue()),
                            new QFilter("billstatus", "=", "C")});
                    BigDecimal outQty = BigDecimal.ZERO;
                    for (DynamicObject im_saloutbill : im_saloutbillCol) {
                        DynamicObjectCollection billentryCol = im_saloutbill.getDynamicObjectCollection("billentry");
                        for (DynamicObject billentry : billentryCol) {
                            outQty = BigDecimalUtils.add(outQty, billentry.getBigDecimal("qty"), 7);
                        }
                    }
                    model.setValue("yem_orderquantity", outQty, rowIndex);
                }
            }
        }
    }

    /**
     * 大宗那边出口合同回调回调，合同添
     *
     * @param closedCallBackEvent
     * @param model
     */
    private static void exPcontractByQt(ClosedCallBackEvent closedCallBackEvent, IDataModel model) {
        // Targets the current row of the fee entry. The bill number and id are copied only when
        // the contract has at least one yem_cnb_costentry row, so a contract without cost rows
        // leaves the fee row unchanged.
        int rowIndex = model.getEntryCurrentRowIndex("yem_sm_salesse_qtxx");
        ListSelectedRowCollection listData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (listData != null && listData.size() > 0) {
            long yem_cnb_expcontract = (long) (listData.get(0).getPrimaryKeyValue());
            if (yem_cnb_expcontract > 0) {
                DynamicObject expcontract = BusinessDataServiceHelper.loadSingle(yem_cnb_expcontract, "yem_cnb_expcontract");
                if (expcontract != null) {
                    DynamicObjectCollection yem_cnb_costentryCol = expcontract.getDynamicObjectCollection("yem_cnb_costentry");
                    if (yem_cnb_costentryCol != null && yem_cnb_costentryCol.size() > 0) {
                        DynamicObject dynamicObjectFirst = yem_cnb_costentryCol.get(0);
                        if (dynamicObjectFirst != null) {
                            model.setValue("yem_salectnumber", expcontract.getString("billno"), rowIndex);
                            model.setValue("yem_constractidqt", expcontract.getLong("id"), rowIndex);
                        }
                    }
                }
            }
        }
    }

    /**
     * 大宗那边销售合同回调回调，合同添
     *
     * @param closedCallBackEvent
     * @param model
     */
    private static void salOrderByQt(ClosedCallBackEvent closedCallBackEvent, IDataModel model) {
        // Works the same way as exPcontractByQt, loading the key as yem_cnb_salorder.
        int rowIndex = model.getEntryCurrentRowIndex("yem_sm_salesse_qtxx");
        ListSelectedRowCollection listData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (listData != null && listData.size() > 0) {
            long yem_cnb_expcontract = (long) (listData.get(0).getPrimaryKeyValue());
            if (yem_cnb_expcontract > 0) {
                DynamicObject expcontract = BusinessDataServiceHelper.loadSingle(yem_cnb_expcontract, "yem_cnb_salorder");
                if (expcontract != null) {
                    DynamicObjectCollection yem_cnb_costentryCol = expcontract.getDynamicObjectCollection("yem_cnb_costentry");
                    if (yem_cnb_costentryCol != null && yem_cnb_costentryCol.size() > 0) {
                        DynamicObject dynamicObjectFirst = yem_cnb_costentryCol.get(0);
                        if (dynamicObjectFirst != null) {
                            model.setValue("yem_salectnumber", expcontract.getString("billno"), rowIndex);
                            model.setValue("yem_constractidqt", expcontract.getLong("id"), rowIndex);
                        }
                    }
                }
            }
        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        // Both branches run after the operation. choiceoutbill opens the outbound detail form only
        // when the operation succeeded.
        String operateKey = e.getOperateKey();
        switch (operateKey) {
            case "choiceoutbill": {
                boolean success = e.getOperationResult().isSuccess();
                if (success) {
                    //自定义表单
                    FormShowParameter param = new FormShowParameter();
                    // Custom params: ids lists the positive contract ids of the contract rows,
                    // nowId is this bill's id, and datas maps each outbound bill id on the ckxx
                    // rows to its settled quantity and price.
                    DynamicObjectCollection yem_sm_salesse_htxxCol = this.getModel().getEntryEntity("yem_sm_salesse_htxx");
                    List<Long> constractIds = new ArrayList<>();
                    for (DynamicObject yem_sm_salesse_htxx : yem_sm_salesse_htxxCol) {
                        long yemConstractidht = yem_sm_salesse_htxx.getLong("yem_constractidht");
                        if (yemConstractidht > 0) {
                            constractIds.add(yemConstractidht);
                        }
                    }
                    // datas is keyed by yem_outbillid. When several ckxx rows share an outbound
                    // bill, the last one in entry order wins.
                    Map<Long, BigDecimal[]> datas = new HashMap<>();
                    DynamicObjectCollection yem_sm_salesse_ckxxCol = this.getModel().getEntryEntity("yem_sm_salesse_ckxx");
                    for (DynamicObject yem_sm_salesse_ckxx : yem_sm_salesse_ckxxCol) {
                        long yemOutbillid = yem_sm_salesse_ckxx.getLong("yem_outbillid");
                        if (yemOutbillid > 0) {
                            BigDecimal[] arr = new BigDecimal[3];
                            arr[0] = yem_sm_salesse_ckxx.getBigDecimal("yem_inqtyunsettled");
                            arr[1] = yem_sm_salesse_ckxx.getBigDecimal("yem_prices");
                            datas.put(yemOutbillid, arr);
                        }
                    }
                    param.setCustomParam("ids", constractIds);
                    param.setCustomParam("nowId", this.getModel().getDataEntity(true).getLong("id"));
                    param.setCustomParam("datas", datas);
                    param.getOpenStyle().setShowType(ShowType.Modal);
                    param.setFormId("yem_outbillmx");//跳转页面标识
                    // The close callback's action id, yem_outbillmx, sends the returned rows to
                    // backOutBill through closedCallBack.
                    param.setCloseCallBack(new CloseCallBack(this.getClass().getName(), "yem_outbillmx"));

                    this.getView().showForm(param);
                }
                break;
            }
            case "divide": {
                //点击分摊执行按钮，合同上的暂估金额完成金额均摊
                //合同中计算出 prices
                IDataModel model = this.getModel();
                // datas maps a contract id to {total quantity, estimated amount}. reCalculate
                // fills yem_difqty with the sum of that contract's ckxx quantities, so while it
                // still holds that sum the running total below reaches it at the contract's last
                // row.
                Map<Long, BigDecimal[]> datas = new HashMap<>();
                DynamicObjectCollection yem_sm_salesse_htxxCol = model.getEntryEntity("yem_sm_salesse_htxx");
                for (DynamicObject dt : yem_sm_salesse_htxxCol) {
                    long yemConstractidht = dt.getLong("yem_constractidht");  //，合同信息，id
                    BigDecimal yemDifqty = dt.getBigDecimal("yem_difqty");  //，核算差异数量
                    BigDecimal yemAmountorder = dt.getBigDecimal("yem_amountorder");  //，暂估金额
                    // Only contract rows with a positive id, a positive yem_amountorder and a
                    // positive yem_difqty qualify, which keeps the divisor bigDecimals[0] from
                    // being zero.
                    if (yemConstractidht > 0 && yemAmountorder != null && yemAmountorder.compareTo(BigDecimal.ZERO) > 0 && yemDifqty != null && yemDifqty.compareTo(BigDecimal.ZERO) > 0) {
                        datas.put(yemConstractidht, new BigDecimal[]{yemDifqty, yemAmountorder});
                    }
                }
                DynamicObjectCollection yem_sm_salesse_ckxxCol = model.getEntryEntity("yem_sm_salesse_ckxx");
                Map<Long, BigDecimal[]> coountQty = new HashMap<>();
                // Walks the ckxx rows in entry order. coountQty carries, per contract, the
                // quantity and amount already given to earlier rows.
                for (DynamicObject yem_sm_salesse_ckxx : yem_sm_salesse_ckxxCol) {
                    int sqe = yem_sm_salesse_ckxx.getInt("seq") - 1;
                    //,合同信息,id
                    long yemConstractid = yem_sm_salesse_ckxx.getLong("yem_constractid");
                    //,结算数量
                    BigDecimal yemInqtyunsettled = yem_sm_salesse_ckxx.getBigDecimal("yem_inqtyunsettled");
                    if (yemConstractid > 0) {
                        if (!coountQty.containsKey(yemConstractid)) {
                            if (datas.containsKey(yemConstractid)) {
                                BigDecimal[] bigDecimals = datas.get(yemConstractid);
                                // A first row whose quantity equals the contract total takes the
                                // whole estimated amount, and its price is the amount divided by
                                // the quantity with scale argument 2. Example: for a total of 10
                                // and an amount of 1000, a single row of 10 gets 1000 at price
                                // 100.
                                if (yemInqtyunsettled != null && yemInqtyunsettled.compareTo(bigDecimals[0]) == 0) {
                                    model.setValue("yem_amounts", bigDecimals[1], sqe);
                                    model.setValue("yem_prices", BigDecimalUtils.div(bigDecimals[1], yemInqtyunsettled, 2), sqe);
                                } else {
                                    // Otherwise the row gets quantity × amount ÷ total, and its
                                    // quantity and amount start the running totals. Example: for a
                                    // total of 10 and an amount of 1000, a row of 4 gets 4 × 1000
                                    // ÷ 10 = 400 at price 100.
                                    BigDecimal multiply = BigDecimalUtils.multiply(yemInqtyunsettled, bigDecimals[1], 6);
                                    BigDecimal div = BigDecimalUtils.div(multiply, bigDecimals[0], 2);
                                    model.setValue("yem_amounts", div, sqe);
                                    model.setValue("yem_prices", BigDecimalUtils.div(div, yemInqtyunsettled, 2), sqe);
                                    coountQty.put(yemConstractid, new BigDecimal[]{yemInqtyunsettled, div});
                                }
                            }
                        } else {
                            // A later row of the same contract adds its quantity to the running
                            // total before the comparison.
                            BigDecimal[] bigDecimal = coountQty.get(yemConstractid);
                            BigDecimal addQty = BigDecimalUtils.add(yemInqtyunsettled, bigDecimal[0], 6);
                            if (datas.containsKey(yemConstractid)) {
                                BigDecimal[] bigDecimals = datas.get(yemConstractid);
                                // When the running total reaches the contract total, the row takes
                                // what is left of the amount instead of its own share, so rounding
                                // leaves no gap. Continuing the example, a second row of 6 brings
                                // the total to 10 and gets 1000 − 400 = 600 at price 100.
                                if (yemInqtyunsettled != null && addQty.compareTo(bigDecimals[0]) == 0) {
                                    BigDecimal sub = BigDecimalUtils.sub(bigDecimals[1], bigDecimal[1], 2);
                                    model.setValue("yem_amounts", sub, sqe);
                                    model.setValue("yem_prices", BigDecimalUtils.div(sub, yemInqtyunsettled, 2), sqe);
                                } else {
                                    // Until then each row gets its proportional share, and both
                                    // running totals grow by this row's quantity and amount.
                                    BigDecimal multiply = BigDecimalUtils.multiply(yemInqtyunsettled, bigDecimals[1], 6);
                                    BigDecimal div = BigDecimalUtils.div(multiply, bigDecimals[0], 2);
                                    model.setValue("yem_amounts", div, sqe);
                                    model.setValue("yem_prices", BigDecimalUtils.div(div, yemInqtyunsettled, 2), sqe);
                                    BigDecimal addAmount = BigDecimalUtils.add(div, bigDecimal[1], 2);
                                    coountQty.put(yemConstractid, new BigDecimal[]{addQty, addAmount});
                                }
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {

        String name = beforeF7SelectEvent.getProperty().getName();
        IDataModel model = this.getModel();
        switch (name) {
            case "yem_contractno_xx": {
                // The contract basedata list is always limited to records whose yem_accounttype is
                // bd_customer. It is also limited to the header's trade nature and customer when
                // those are set.
                List<QFilter> list = new ArrayList<>();
                DynamicObject yem_natureoftrade = (DynamicObject) model.getValue("yem_natureoftrade");
                if (yem_natureoftrade != null) {
                    list.add(new QFilter("yem_tradetype.id", "=", yem_natureoftrade.getPkValue()));
                }
                list.add(new QFilter("yem_accounttype", "=", "bd_customer"));
                DynamicObject yem_customer = (DynamicObject) model.getValue("yem_customer");
                if (yem_customer != null) {
                    list.add(new QFilter("yem_cusorsupp.id", "=", yem_customer.getPkValue()));
                }
                beforeF7SelectEvent.setCustomQFilters(list);
                break;
            }
            case "yem_salectnumberqt": {
                // The fee-row contract list is limited to the basedata records chosen on contract
                // rows. With none chosen no filter is set, and the full list is offered.
                List<Long> listIds = new ArrayList<>();
                DynamicObjectCollection entryEntityCol = model.getEntryEntity("yem_sm_salesse_htxx");
                for (DynamicObject entryEntity : entryEntityCol) {
                    DynamicObject yem_contractno_xx = entryEntity.getDynamicObject("yem_contractno_xx");
                    if (yem_contractno_xx != null) {
                        listIds.add(yem_contractno_xx.getLong("id"));
                    }
                }
                if (listIds.size() > 0) {
                    List<QFilter> lists = new ArrayList<>();
                    lists.add(new QFilter("id", "in", listIds));
                    beforeF7SelectEvent.setCustomQFilters(lists);
                }
                break;
            }
        }


    }
}
