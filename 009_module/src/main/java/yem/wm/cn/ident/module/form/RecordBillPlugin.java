/*
 * Fills a recording bill from receipt or payment bills chosen elsewhere and manages two entry
 * grids: yem_cnb_crdjl_ysfkxx holds source bill entry rows, and yem_cnb_crdjl_xsfkxx holds rows
 * derived from them. When new data is created, initData reads the custom params billKey, orgId,
 * billIds, entryIds and isbegine. It sets the header fields and the accounting system's rate table
 * and base currency, then adds one ysfkxx row per selected source entry. The yem_ysfkxx_crd
 * toolbar item copies the selected ysfkxx rows into new xsfkxx rows. beforeDeleteRow blocks
 * deleting a ysfkxx row while an xsfkxx row still holds its entry id. F7 pickers on four basedata
 * fields are filtered by the current xsfkxx row's source bill type and that bill's payee or payer.
 */
package yem.wm.cn.ident.module.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.de.utils.F7Helper;

public class RecordBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    @Override
    public void afterCreateNewData(EventObject e) {
        initData(this.getView());
    }

    /**
     * 初始化相关数据
     * @param view
     */
    private void initData(IFormView view) {
        IDataModel model = this.getModel();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        Map<String, Object> params = formShowParameter.getCustomParams();
        // Stops when the caller passes no params, passes no isbegine key, or marks the bill as
        // beginning data.
        if (params == null || params.get("isbegine") == null || (Boolean) params.get("isbegine")) {
            return;
        }
        String billKey = (String) params.get("billKey");
        this.getModel().setValue("org", params.get("orgId"));
        // yem_datatype is "1" when billKey is cas_recbill and "2" for any other bill key.
        this.getModel().setValue("yem_datatype", "cas_recbill".equals(billKey) ? "1" : "2");
        // Past the guard above, isbegine can only be false here, so this always writes false.
        this.getModel().setValue("yem_isbeginning", params.get("isbegine"));

        // The accounting system is looked up by the org passed in. When none matches, the rate
        // table and target currency stay unset.
        DynamicObject accountingsys = BusinessDataServiceHelper.loadSingle("bd_accountingsys_base", "id,basecurrrency,exratetable,baseacctorg",
                new QFilter[]{new QFilter("baseacctorg", "=", params.get("orgId"))});
        if (accountingsys != null) {
            model.setValue("yem_exratetable", accountingsys.get("exratetable"));
            model.setValue("yem_tocurr", accountingsys.get("basecurrrency"));
        }

        // 初始化录入单据表体肩导对应的单据表体字段
        EntryGrid entryGrid = (EntryGrid) view.getControl("yem_cnb_crdjl_ysfkxx");
        // These are the grid's column keys, used below to copy any source entry field whose name
        // matches a column.
        List<String> properties_this = entryGrid.getItems().stream().map(i -> i.getKey()).collect(Collectors.toList());
        //选择的单据 id
        List<Long> billIds = (List<Long>) params.get("billIds");
        //选择的单据分录 id
        List<Long> entryIds = (List<Long>) params.get("entryIds");
        // 查询对应单据信息
        String selectFields = "cas_recbill".equals(billKey)?"id,currency,payertype,payer":"id,currency,payeetype,payee";
        // Only the id, currency and party fields are loaded here. The full bill is read from cache
        // per id in the loop below.
        DynamicObject[] bills = BusinessDataServiceHelper.load(billKey, selectFields,
                new QFilter[]{new QFilter("id", "in", billIds)});
        //缓存单据币别到录入单据
        if (bills.length > 0) {
            // Header currency, account type and party come from the first bill only, and the other
            // bills do not change them.
            model.setValue("yem_fromcurr", bills[0].get("currency"));
            model.setValue("yem_accounttype", bills[0].get("cas_recbill".equals(billKey) ? "payertype" : "payeetype"));
            model.setValue("yem_cusorsupp",bills[0].get("cas_recbill".equals(billKey) ? "payer" : "payee"));
        }

        for (DynamicObject obj : bills) {
            // The bills loaded above hold only the selected fields, so each one is reloaded in
            // full to read billno, bizdate, exchangerate and its entry rows.
            DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(obj.getLong("id"), billKey);
            //单据分录集合
            DynamicObjectCollection entry = bill.getDynamicObjectCollection("entry");
            //单据分录字段
            DataEntityPropertyCollection properties = entry.getDynamicObjectType().getProperties();
            // Entry rows whose id is not in entryIds are skipped, so entryIds must be present
            // whenever billIds is.
            for(DynamicObject row:entry){
                //如果分录id在选择的分录中 则设置录入单据对象行子集
                if (entryIds.contains(row.getLong("id"))) {
                    // 建立录入单据对象行
                    int index = model.createNewEntryRow("yem_cnb_crdjl_ysfkxx");
                    // 设置行内容
                    model.setValue("yem_recpaytype", billKey, index);
                    model.setValue("yem_recpaybillno", bill.get("billno"), index);
                    model.setValue("yem_recpayid", bill.get("id"), index);
                    model.setValue("yem_recpayentryid", row.get("id"), index);
                    //费用项目
                    model.setValue("yem_payment",  row.get("e_expenseitem"), index);
                    model.setValue("yem_recpaydate", bill.get("bizdate"), index);
                    model.setValue("yem_exratedate", bill.get("exratedate"), index);
                    model.setValue("yem_exrate", bill.get("exchangerate"), index);
                    // Receipt bills take the type and nature from each entry row, while payment
                    // bills take the nature from the bill header.
                    if ("cas_recbill".equals(billKey)) {
                        model.setValue("yem_receivingtype",  row.get("e_receivingtype"), index);
                        model.setValue("yem_rectype",  row.get("yem_naturetype_e"), index);
                    } else {
                        model.setValue("yem_paymenttype",  row.get("e_paymenttype"), index);
                        model.setValue("yem_paytype",  bill.get("yem_naturetype"), index);
                    }

                    // 暂定对应的字完全一致
                    for (IDataEntityProperty property : properties) {
                        String name = property.getName();
                        if (properties_this.contains(name)) {
                            // This runs after the explicit sets above, so a same-named source
                            // field overwrites any value already set for that column in this row.
                            model.setValue(name, row.get(name), index);
                        }
                    }
                }
            }
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {

    }

    @Override
    public void registerListener(EventObject e) {
        // Toolbar item clicks reach itemClick, and the four basedata fields route their F7 opening
        // through beforeF7Select on this plugin.
        this.addItemClickListeners(new String[]{"yem_advcontoolbarap"});
        ((BasedataEdit) this.getControl("yem_purbillnox")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("yem_puragreex")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("yem_salebillnox")).addBeforeF7SelectListener(this);
        ((BasedataEdit) this.getControl("yem_saleagreex")).addBeforeF7SelectListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("yem_ysfkxx_crd".equals(itemKey)) {
            // Every selected ysfkxx row is copied, and nothing is added when no row is selected.
            createEntryRow(getModel());
        }
    }

    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        String name = e.getEntryProp().getName();
        if ("yem_cnb_crdjl_ysfkxx".equals(name)) {
            delCheck(this.getModel(),e);
        }

    }

    /**
     * 在删除应收付信息行时做相关校验
     * @param model
     * @param e
     */
    private void delCheck(IDataModel model, BeforeDeleteRowEventArgs e) {
        EntryGrid entryGrid = (EntryGrid) this.getControl("yem_cnb_crdjl_ysfkxx");
        // The Chinese display name of the grid is used only in the tip message below.
        String entryKeyName = this.getModel().getEntryEntity("yem_cnb_crdjl_ysfkxx").getDynamicObjectType().getDisplayName().getLocaleValue_zh_CN();
        int[] selectRows = entryGrid.getSelectRows();
        boolean isreturn = false;
        // Every selected row is checked, and one tip is shown per conflicting row. The delete is
        // cancelled if any row conflicts.
        for (int i : selectRows) {
            Long recpayentryid = (Long) model.getValue("yem_recpayentryid", i);
            DynamicObjectCollection rows = model.getEntryEntity("yem_cnb_crdjl_xsfkxx");
            // Collects the seq of each xsfkxx row whose yem_recpayentryidx equals this row's entry
            // id. For example, matches at seq 2 and 5 appear in the message as "2、5".
            List<Integer> recpayentryidx = rows.stream().filter(x -> x.getLong("yem_recpayentryidx") == recpayentryid).map(x -> x.getInt("seq")).collect(Collectors.toList());
            List<String> stringList = recpayentryidx.stream().map(Object::toString).collect(Collectors.toList());
            if (recpayentryidx.size() > 0) {
                String entryName = rows.getDynamicObjectType().getDisplayName().getLocaleValue_zh_CN();
                // The conflicting ysfkxx row is shown 1-based, as i+1.
                this.getView().showTipNotification(String.format("{%s}中第%s行，在{%s}中存在相对应的数据，请先删除{%s}第%s行。", entryKeyName, (i+1), entryName, entryName, String.join("、", stringList)));
                isreturn = true;
            }
        }
        if (isreturn) {
            e.setCancel(true);
        }

    }

    /**
     * 创建实际发现行
     * @param model 数据模型
     */
    private void createEntryRow(IDataModel model) {
        EntryGrid entryGrid = (EntryGrid) this.getControl("yem_cnb_crdjl_ysfkxx");
        int[] selectRows = entryGrid.getSelectRows();
        for (int i : selectRows) {
            DynamicObject rowEntity = model.getEntryRowEntity("yem_cnb_crdjl_ysfkxx", i);
            // Each new row carries the source type, bill number, ids and exchange data.
            // yem_recpayentryidx is the link that delCheck later looks for.
            int index = model.createNewEntryRow("yem_cnb_crdjl_xsfkxx");
            model.setValue("yem_recpaytypex", rowEntity.get("yem_recpaytype"), index);
            model.setValue("yem_recpaybillnox", rowEntity.get("yem_recpaybillno"), index);
            model.setValue("yem_recpayidx", rowEntity.get("yem_recpayid"), index);
            model.setValue("yem_recpayentryidx", rowEntity.get("yem_recpayentryid"), index);
            model.setValue("yem_exratedatex", rowEntity.get("yem_exratedate"), index);
            model.setValue("yem_exratex", rowEntity.get("yem_exrate"), index);
        }

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        // Any other field name gets no extra filter.
        switch (name) {
            case "yem_salebillnox":
            case "yem_saleagreex":
                setSaleFilter(e);
                break;
            case "yem_purbillnox":
            case "yem_puragreex":
                setPurFilter(e);
                break;
        }
    }

    /**
     * 设置采购类单据 F7 过滤
     * @param e
     */
    private void setPurFilter(BeforeF7SelectEvent e) {
        // The filter is based on the current row of xsfkxx and on the source bill type and id
        // stored in that row.
        int index = getModel().getEntryCurrentRowIndex("yem_cnb_crdjl_xsfkxx");
        String recpaytypex =(String) getModel().getValue("yem_recpaytypex",index);
        Long recpayidx =(Long) getModel().getValue("yem_recpayidx",index);
        // Only rows sourced from a payment bill get a filter, so purchase fields on a
        // receipt-sourced row open unfiltered.
        if ("cas_paybill".equals(recpaytypex)) {
            DynamicObject cas_paybill = BusinessDataServiceHelper.loadSingleFromCache(recpayidx, recpaytypex);
            List<QFilter> qFilters = new ArrayList<QFilter>();
            QFilter qFilter = new QFilter("yem_accounttype", "=", "bd_supplier");
            // The filter keeps records of account type bd_supplier whose yem_cusorsupp is the
            // payment bill's payee.
            qFilter = qFilter.and(new QFilter("yem_cusorsupp", "=", cas_paybill.getLong("payee")));
            qFilter.or(new QFilter("number", "=", "HT-000001"));
            qFilters.add(qFilter);
            F7Helper.addF7Filter(e, qFilters);
        }

    }

    /**
     * 设置销售类单据 F7 过滤
     * @param e
     */
    private void setSaleFilter(BeforeF7SelectEvent e) {
        // This mirrors setPurFilter, but for receipt-sourced rows.
        int index = getModel().getEntryCurrentRowIndex("yem_cnb_crdjl_xsfkxx");
        String recpaytypex =(String) getModel().getValue("yem_recpaytypex",index);
        Long recpayidx =(Long) getModel().getValue("yem_recpayidx",index);
        if ("cas_recbill".equals(recpaytypex)) {
            DynamicObject cas_recbill = BusinessDataServiceHelper.loadSingleFromCache(recpayidx, recpaytypex);
            List<QFilter> qFilters = new ArrayList<QFilter>();
            QFilter qFilter = new QFilter("yem_accounttype", "=", "bd_customer");
            // The filter keeps records of account type bd_customer whose yem_cusorsupp is the
            // receipt bill's payer.
            qFilter = qFilter.and(new QFilter("yem_cusorsupp", "=", cas_recbill.getLong("payer")));
            qFilter.or(new QFilter("number", "=", "HT-000001"));
            qFilters.add(qFilter);
            F7Helper.addF7Filter(e, qFilters);
        }

    }
}
