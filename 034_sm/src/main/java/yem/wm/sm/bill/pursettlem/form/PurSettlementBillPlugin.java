/*
 * Drives a settlement bill form whose contract entry yem_jsgl_htxx anchors three dependent entries
 * (yem_jsgl_rkxx, yem_jsgl_qtfy, yem_jsgl_djxx), each keyed to a contract row through that row's
 * yem_srcbillid_ht. Contracts come from an F7 picker filtered by header fields. Lookup lists
 * opened on click are answered in closedCallBack, which branches on the action id. The chooserkmx
 * operation opens a warehouse picker, and its result rebuilds yem_jsgl_rkxx, writes settled
 * quantities back to im_purinbill records, rolls totals up to the contract rows and saves the
 * bill. Cell edits recompute tax, price and totals, and deleting rows cascades through the
 * dependent entries.
 */
package yem.wm.sm.bill.pursettlem.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.base.common.utils.BigDecimalUtils;
import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;

/**
 * @Description 采购结算业务单
 */


public class PurSettlementBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {


    @Override
    public void registerListener(EventObject e) {
        // Click handling covers the contract cell and the two lookup fields; the contract field
        // also gets this plugin as its F7 listener so beforeF7Select can narrow its list.
        this.addItemClickListeners("yem_advcontoolbarap1");
        //绑定事件
        this.addClickListeners(
                "yem_contractno_ht",
                "yem_purchaorde_qt","yem_purchaconnum_dj"
        );

        // The cast assumes the control is a BasedataEdit; without this listener the contract
        // picker would open unfiltered.
        BasedataEdit yem_contractno_ht = this.getView().getControl("yem_contractno_ht");
        yem_contractno_ht.addBeforeF7SelectListener(this);
    }




    @Override
    public void afterBindData(EventObject e) {
        // Locking runs after binding so it reflects loaded rows: header fields lock when any
        // contract row exists, and contract cells lock when yem_jsgl_rkxx rows point at them.
        super.afterBindData(e);
        updateFiledEnable();
        setContractEnable();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        // 监听字段值变化
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first element of the change set is read, and its value and row index feed every
        // case below.
        Object newValue = changeSet[0].getNewValue();
        int index = changeSet[0].getRowIndex();
        switch (key) {
            case "yem_settleamount_ht":
                //回传结算金额，重新计算不含税金额/结算单价
                BigDecimal taxrate = BigDecimalUtils.div(BigDecimalUtils.toBigDecimal(model.getValue("yem_taxrate_ht", index)), BigDecimalUtils.one_handred, 10);
                BigDecimal difqty = BigDecimalUtils.toBigDecimal(model.getValue("yem_difqty_ht", index));
                BigDecimal tax = BigDecimalUtils.div(
                        BigDecimalUtils.multiply(newValue, taxrate, 10),
                        BigDecimalUtils.add(BigDecimalUtils.one, taxrate, 10), 2);
                model.setValue("yem_taxamount_ht", tax, index);
                model.setValue("yem_amountinclud_ht", BigDecimalUtils.sub(newValue, tax, 2), index);
                model.setValue("yem_pricesettle_ht", BigDecimalUtils.div(newValue, difqty, 2), index);
            // Reached directly and also by fall-through from the settlement amount case, which has
            // no break, so a new amount also refreshes the tax-inclusive total.
            case "yem_settlementfee_ht":
            case "yem_settlementrate_ht":
                //回传结算运费/结算税额，重新计算价税合计
                BigDecimal settlementfee = BigDecimalUtils.toBigDecimal(model.getValue("yem_settlementfee_ht", index));
                BigDecimal settlementrate = BigDecimalUtils.toBigDecimal(model.getValue("yem_settlementrate_ht", index));
                BigDecimal settleamount = BigDecimalUtils.toBigDecimal(model.getValue("yem_settleamount_ht", index));
                // Total = settlement amount + (tax + freight), kept at 10 decimal places. Example:
                // 1000 + (130 + 50) = 1180.
                model.setValue("yem_includedsumamt_ht", BigDecimalUtils.add(settleamount, BigDecimalUtils.add(settlementrate, settlementfee, 10), 10), index);
                break;
            case "yem_difqty_ht":
                //回传结算数量，重新计算结算单价
                BigDecimal settleQty = BigDecimalUtils.toBigDecimal(newValue);
                BigDecimal amount = BigDecimalUtils.toBigDecimal(model.getValue("yem_settleamount_ht", index));
                model.setValue("yem_pricesettle_ht", BigDecimalUtils.div(amount, settleQty, 10), index);
                break;
            case "yem_expenseamount_qt":
            case "yem_exrate_qt":
                //回传费用金额/费用汇率，重新计算不含税金额
                index = this.getModel().getEntryCurrentRowIndex("yem_jsgl_qtfy");
                BigDecimal expenseamount = BigDecimalUtils.toBigDecimal(model.getValue("yem_expenseamount_qt", index));
                BigDecimal exrate = BigDecimalUtils.toBigDecimal(model.getValue("yem_exrate_qt", index));
                // Amount excluding tax is expense amount × rate at 2 places, e.g. 200 × 7 =
                // 1400.00; writing it feeds the yem_feeamtexclud_qt case below.
                BigDecimal feeamtexclud = BigDecimalUtils.multiply(expenseamount, exrate, 2);
                model.setValue("yem_feeamtexclud_qt", feeamtexclud, index);
                break;
            case "yem_feeamtexclud_qt":
                //回传不含税金额，重新计算结算运费
                index = this.getModel().getEntryCurrentRowIndex("yem_jsgl_qtfy");
                Object contractid = model.getValue("yem_contractid_qt", index);
                // Only fees of this row's contract are re-summed, so other contract rows keep
                // their freight.
                updateExpenseAmountToContract(contractid);
                break;
            case "yem_ispurdetsett":
                // Changing this header flag discards every yem_jsgl_rkxx row, so those rows must
                // be picked again under the new setting.
                model.deleteEntryData("yem_jsgl_rkxx");
                break;
            case "yem_contractno_ht":
                if(YEM.isEmpty(newValue)){
                    model.deleteEntryRow("yem_jsgl_htxx", index);
                    break;
                }
                if(newValue instanceof DynamicObject) {
                    // The picked record carries the contract bill's id and form key in yem_billid
                    // and yem_billkey, and the full contract bill is loaded from those two values.
                    DynamicObject selectedBill = BusinessDataServiceHelper.loadSingle(((DynamicObject) newValue).getLong("yem_billid"),((DynamicObject) newValue).getString("yem_billkey"));
                    DynamicObjectCollection materialentry = selectedBill.getDynamicObjectCollection("yem_materialentry");
                    if(YEM.isNotEmpty(materialentry)){
                        // Contract quantity is the sum of yem_qty over all material rows, while
                        // unit, tax rate and source entry id come from the first material row
                        // only; with no material rows none of these cells are filled.
                        BigDecimal qty = materialentry.stream().map(x->x.getBigDecimal("yem_qty")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                        DynamicObject row=materialentry.get(0);
                        //回传单据数量
                        this.getModel().setValue("yem_conquantity_ht", qty,index);
                        this.getModel().setValue("yem_warehousequantity_ht",  getWarehouseQty(selectedBill.getLong("id")),index);
                        this.getModel().setValue("yem_unitmeasure_ht",row.getDynamicObject("yem_unit"),index);
                        this.getModel().setValue("yem_taxrate_ht", row.getBigDecimal("yem_taxratevalue"), index);
                        this.getModel().setValue("yem_srcbillno_ht", selectedBill.getString("billno"),index);
                        this.getModel().setValue("yem_srcbillid_ht", selectedBill.getLong("id"),index);
                        this.getModel().setValue("yem_srcentryid_ht", row.getLong("id"),index);
                    }
                    // Only the first contract row copies supplier and currency to the header;
                    // later picks are then filtered to match them in beforeF7Select.
                    if(index==0){
                        this.getModel().setValue("yem_supplier", selectedBill.getDynamicObject("yem_supplier"),index);
                        this.getModel().setValue("yem_fromcurr", selectedBill.getDynamicObject("yem_fromcurr"),index);
                    }
                }
                break;
            case "yem_purchaorde_qt":
                // Clearing a fee row's order resets its contract id, amount and rate, then re-sums
                // fees for every contract so the freight it contributed is removed.
                if(YEM.isEmpty(newValue)){
                    index = this.getModel().getEntryCurrentRowIndex("yem_jsgl_qtfy");
                    model.setValue("yem_contractid_qt", 0L,index);
                    model.setValue("yem_expenseamount_qt", BigDecimal.ZERO,index);
                    model.setValue("yem_exrate_qt", BigDecimal.ZERO,index);
                    updateExpenseAmountToContract(null);
                }
                break;
        }
    }

    /**
     * Rebuilds yem_jsgl_djxx for one contract. It drops rows with no contract id or with this
     * contract's yem_billid, then adds one row per yem_fw_appraise record linked to the passed
     * record's own id. The argument is a yem_bd_contractinfor record: its yem_billid is stored on
     * the new rows and matched on old ones, while its id is what the query filters on.
     */
    private void getAppraise(DynamicObject contract) {
        Object primaryKeyValue = contract.getLong("yem_billid");
        DynamicObjectCollection djxx = this.getModel().getEntryEntity("yem_jsgl_djxx");
        Iterator<DynamicObject> iterator = djxx.iterator();
        while (iterator.hasNext()) {
            DynamicObject row = iterator.next();
            // Removal goes through the iterator of the model's entry collection, which is why the
            // grid is refreshed at the end.
            if(YEM.isEmpty(row.getLong("yem_contractid_dj")) || row.getLong("yem_contractid_dj") == (long)primaryKeyValue)iterator.remove();
        }
        String selectfieldsFast = DynamicObjectUtil.getSelectfieldsFast("yem_fw_appraise", "yem_fw_djd_zjfl");
        DynamicObjectCollection collection = QueryServiceHelper.query("yem_fw_appraise",selectfieldsFast,new QFilter[]{new QFilter("yem_contractbillnum.id","=",contract.getString("id"))});
        for (DynamicObject dynamicObject:collection){
            DynamicObject addNew = djxx.addNew();
            addNew.set("yem_purchaconnum_dj",contract.getString("yem_ordernum"));//采购合同号
            addNew.set("yem_pricecontract_dj",dynamicObject.getDynamicObject("uav6_pointpriccon"));//定点价格合同
            addNew.set("yem_pricedpeople",dynamicObject.getString("uav6_checkprice"));//定价人员
            addNew.set("yem_inboundquantity_dj",dynamicObject.getBigDecimal("uav6_orderpriqty"));//入库数量
            addNew.set("yem_units_dj",dynamicObject.getDynamicObject("uav6_orderpriunit"));//单位
            addNew.set("yem_prices_dj",dynamicObject.getBigDecimal("uav6_orderprice"));//单价
            addNew.set("yem_amounts_dj",dynamicObject.getBigDecimal("uav6_orderpriamt"));//金额
            addNew.set("yem_pricedate_dj",dynamicObject.getDate("uav6_pricedate"));//定价日期
            addNew.set("yem_contractid_dj",primaryKeyValue);
        }
        this.getView().updateView("yem_jsgl_djxx");
    }


    /**
     * Applies only to the contract field. Without a trade nature the picker is cancelled with a
     * tip; otherwise the list is limited to that trade nature and, when they are set, the header's
     * supplier, currency and org. Contracts already on the bill are excluded, and the tree is
     * filtered to the contract type number.
     */
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObject tradenature = dataEntity.getDynamicObject("yem_natureoftrade");
        if ("yem_contractno_ht".equals(name)) {

            if(YEM.isEmpty(tradenature)){
                this.getView().showTipNotification("请先选择贸易性质!");
                beforeF7SelectEvent.setCancel(true);
            }else{

                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(new QFilter("yem_tradetype.id", "=", tradenature.getPkValue()));
                DynamicObject supplier = dataEntity.getDynamicObject("yem_supplier");
                if(YEM.isNotEmpty(supplier))qFilters.add(new QFilter("yem_cusorsupp.id", "=", supplier.getPkValue()));
                DynamicObject fromcurr = dataEntity.getDynamicObject("yem_fromcurr");
                if(YEM.isNotEmpty(fromcurr))qFilters.add(new QFilter("yem_setcurrency.id", "=", fromcurr.getPkValue()));
                DynamicObject org = dataEntity.getDynamicObject("org");
                if(YEM.isNotEmpty(org))qFilters.add(new QFilter("yem_org.id", "=", org.getPkValue()));
                DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("yem_jsgl_htxx");
                // Ids already on contract rows are excluded so one contract can't be picked twice;
                // the not-in filter is only added when at least one id exists.
                List<Long> contractno_ht = collection.stream().map(x -> x.getLong("yem_contractno_ht.id")).collect(Collectors.toList());
                if(!contractno_ht.isEmpty())qFilters.add(new QFilter("id", "not in", contractno_ht));

                ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
                // The header's contract type string is matched against the tree node number.
                showParameter.getTreeFilterParameter().getQFilters().add(new QFilter("number", "=", dataEntity.getString("yem_contracttype")));
                showParameter.getListFilterParameter().getQFilters().addAll(qFilters);
            }

        }
    }

    /**
     * Both lookup fields open a multi-select list of contract bills limited to the bill numbers on
     * the contract rows, and the clicked key becomes the callback action id. The contract form id
     * falls back to yem_cnb_impcontract when the header has none.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        dataEntity.getDynamicObject("yem_natureoftrade");
        String contractFormID = dataEntity.getString("yem_contracttype");
        if(YEM.isEmpty(contractFormID))contractFormID="yem_cnb_impcontract";
        // 根据按钮标识，执行不同方法
       if ("yem_purchaorde_qt".equals(key) || "yem_purchaconnum_dj".equals(key)) {
            DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("yem_jsgl_htxx");
            // Rows with an empty contract cell are skipped before the contract's yem_billno is
            // read.
            List<String> contractno_ht = collection.stream().filter(x -> YEM.isNotEmpty(x.getString("yem_contractno_ht"))).map(x -> x.getString("yem_contractno_ht.yem_billno")).collect(Collectors.toList());
            if (!contractno_ht.isEmpty()){
                QFilter qFilter=new QFilter("billno","in",contractno_ht);
                showBillList(contractFormID, key, qFilter);
            }else{
                this.getView().showTipNotification("请先选择合同信息!");
            }
        }
    }

    /**
     * Each branch checks the action id and does nothing when no data is returned. The
     * yem_sm_selectwarehouse branch receives a List of DynamicObject, and the other branches
     * receive a ListSelectedRowCollection.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId(); // 获取标识
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObject tradenature = dataEntity.getDynamicObject("yem_natureoftrade");
        tradenature.getString("number");
        String contractFormID = dataEntity.getString("yem_contracttype");
        if(YEM.isEmpty(contractFormID))contractFormID="yem_cnb_impcontract";
        if (actionId.equals("yem_contractno_ht") && closedCallBackEvent.getReturnData() != null) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            int index=this.getModel().getEntryCurrentRowIndex("yem_jsgl_htxx");
            String formID = returnData.get(0).getFormID();
            for(ListSelectedRow returnDatum :returnData){
                Object primaryKeyValue = returnDatum.getPrimaryKeyValue();
                DynamicObject baseData = BusinessDataServiceHelper.loadSingle(primaryKeyValue, formID);
                // As in propertyChanged, each returned record leads through its yem_billid and
                // yem_billkey to the contract bill whose material rows fill the current contract
                // row.
                DynamicObject selectedBill = BusinessDataServiceHelper.loadSingle(baseData.getLong("yem_billid"),baseData.getString("yem_billkey"));
                DynamicObjectCollection materialentry = selectedBill.getDynamicObjectCollection("yem_materialentry");
                if(YEM.isNotEmpty(materialentry)){
                    BigDecimal qty = materialentry.stream().map(x->x.getBigDecimal("yem_qty")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                    DynamicObject row=materialentry.get(0);
                    //回传合同编号
                    this.getModel().setValue("yem_contractno_ht", returnData.get(0).getBillNo(),index);
                    //回传单据数量
                    this.getModel().setValue("yem_conquantity_ht", qty,index);
                    //获取仓库入库数量
                    this.getModel().setValue("yem_warehousequantity_ht",  getWarehouseQty(primaryKeyValue),index);
                    //回传单位
                    this.getModel().setValue("yem_unitmeasure_ht",row.getDynamicObject("yem_unit"),index);
                    //回传税率
                    this.getModel().setValue("yem_taxrate_ht", row.getBigDecimal("yem_taxratevalue"),index);
                    //回传源单
                    this.getModel().setValue("yem_srcbillno_ht", returnData.get(0).getBillNo(),index);
                    //回传源单id
                    this.getModel().setValue("yem_srcbillid_ht", primaryKeyValue,index);
                    //回传源单行id
                    this.getModel().setValue("yem_srcentryid_ht", row.getLong("id"),index);
                }
                // Header supplier and currency are taken from the contract only when the current
                // row is the first one.
                if(index==0){
                    //回传供应商,币别
                    this.getModel().setValue("yem_supplier", selectedBill.getDynamicObject("yem_supplier"),index);
                    this.getModel().setValue("yem_fromcurr", selectedBill.getDynamicObject("yem_fromcurr"),index);
                }
            }
          // Re-applies header locking now that the contract entry may have rows.
          updateFiledEnable();
        }

        // Only the first selected bill is used: its number and id fill the current fee row, and
        // then freight is re-summed for that contract alone.
        if (actionId.equals("yem_purchaorde_qt") && closedCallBackEvent.getReturnData() != null) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            Object primaryKeyValue = returnData.get(0).getPrimaryKeyValue();
            int index = this.getModel().getEntryCurrentRowIndex("yem_jsgl_qtfy");
            this.getModel().getEntryEntity("yem_jsgl_qtfy");
            this.getModel().setValue("yem_purchaorde_qt", returnData.get(0).getBillNo(),index);
            this.getModel().setValue("yem_contractid_qt", primaryKeyValue,index);
            updateExpenseAmountToContract(primaryKeyValue);

            this.getView().updateView("yem_jsgl_htxx");
            this.getView().updateView("yem_jsgl_qtfy");
        }

        // For each selected contract bill, its yem_bd_contractinfor record is found by yem_billid
        // and its pricing rows are rebuilt through getAppraise.
        if (actionId.equals("yem_purchaconnum_dj") && closedCallBackEvent.getReturnData() != null) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            for(ListSelectedRow returnDatum :returnData){
                getAppraise(BusinessDataServiceHelper.loadSingle("yem_bd_contractinfor", new QFilter[]{new QFilter("yem_billid", "=", returnDatum.getPrimaryKeyValue())}));
            }
        }

        // Order matters here. Rows are rebuilt first, settled quantities on im_purinbill are then
        // computed from those rows, and contract totals roll up from the same rows. The bill is
        // saved after that, and finally contract cells referenced by the new rows are locked.
        if (actionId.equals("yem_sm_selectwarehouse") && closedCallBackEvent.getReturnData() != null) {
            List<DynamicObject> selectedRows = (List<DynamicObject>) closedCallBackEvent.getReturnData();
            // 确定按钮点击
            // 回填入库信息
            updateRKEntryInfo(selectedRows);
            // 更新入库单结算数量
            updateInPurBillSettleQty(dataEntity);
            //更新合同信息
            updateHTMessage();

            SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity(true)});
            //更新合同字段是否可以编辑
            setContractEnable();

        }
    }
    /**
     * Sums yem_feeamtexclud_qt of the fee rows per yem_contractid_qt and writes each sum to
     * yem_settlementfee_ht of every contract row with the same yem_srcbillid_ht. With a contract
     * id, only that contract's fee rows are summed. Example: fee rows (contract 7, 100) and
     * (contract 7, 50) give the contract-7 row a fee of 150.
     */
    private void updateExpenseAmountToContract(Object contractid) {
        IDataModel model = this.getModel();
        DynamicObjectCollection qtfy = model.getEntryEntity("yem_jsgl_qtfy");
        DynamicObjectCollection htxx = model.getEntryEntity("yem_jsgl_htxx");
        // 根据合同ID分组，合并费用金额
        Map<Long, BigDecimal> map = qtfy.stream().filter(x -> (contractid==null || x.getLong("yem_contractid_qt")==(long)contractid))
                .collect(Collectors.toMap(x -> x.getLong("yem_contractid_qt"),
                y -> y.getBigDecimal("yem_feeamtexclud_qt"),
                BigDecimal::add));
        // 遍历合同行，设置结算运费
        for(int i=0;i<htxx.size();i++){
            long srcbillid = htxx.get(i).getLong("yem_srcbillid_ht");
            if(map.containsKey(srcbillid)){
                // Writing the fee reaches the yem_settlementfee_ht case in propertyChanged, which
                // recomputes the row's tax-inclusive total.
                model.setValue("yem_settlementfee_ht", map.get(srcbillid),i);
            }else if(contractid==null || contractid.equals(srcbillid)){
                model.setValue("yem_settlementfee_ht", BigDecimal.ZERO,i);
            }
        }
        this.getView().updateView("yem_jsgl_htxx");
    }

    /**
     * @Description 更新入库单信息
     **/

    private void updateRKEntryInfo(List<DynamicObject> selectedRows) {
        // Existing rows are discarded first, so the warehouse selection replaces the entry rather
        // than adding to it.
        this.getModel().deleteEntryData("yem_jsgl_rkxx");
        ArrayList<DynamicObject> purinBills = new ArrayList<>(selectedRows.size());
        for (DynamicObject row : selectedRows) {
            int rowIndex = this.getModel().createNewEntryRow("yem_jsgl_rkxx");
            this.getModel().setValue("yem_purchasecon_rk", row.getString("yem_purchasecon_rk"), rowIndex);
            // The picker's field names differ from this entry's: yem_impurid_rk fills
            // yem_warhousepurin_rk, and yem_contactid_rk fills yem_contractid_rk.
            this.getModel().setValue("yem_warhousepurin_rk", row.getLong("yem_impurid_rk"), rowIndex);
            this.getModel().setValue("yem_material_rk", row.getDynamicObject("yem_material_rk"), rowIndex);
            this.getModel().setValue("yem_units_rk", row.getDynamicObject("yem_units_rk"), rowIndex);
            this.getModel().setValue("yem_inboundquantity_rk", row.getBigDecimal("yem_inboundquantity_rk"), rowIndex);
            this.getModel().setValue("yem_inqtyunsettled_rk", row.getBigDecimal("yem_inqtyunsettled_rk"), rowIndex);
            this.getModel().setValue("yem_prices_rk", row.getBigDecimal("yem_prices_rk"), rowIndex);
            this.getModel().setValue("yem_amounts_rk", row.getBigDecimal("yem_amounts_rk"), rowIndex);
            this.getModel().setValue("yem_contractid_rk", row.getLong("yem_contactid_rk"), rowIndex);
            this.getModel().setValue("yem_entryid_rk", row.getLong("yem_entryid_rk"), rowIndex);
            // For settlement type "B", each picked inbound entry's quantity on the purchase
            // inbound bill is overwritten with the quantity chosen here, and all changed bills are
            // saved in one call at the end. A bill already loaded for an earlier row is reused, so
            // each bill is loaded and saved once with all of its changed entries.
            if(this.getModel().getValue("yem_isfinalsett").equals("B")){
                long entryid=row.getLong("yem_entryid_rk");
                DynamicObject purinbill = purinBills.stream().filter(x -> x.getDynamicObjectCollection("billentry").stream().anyMatch(y -> y.getLong("id") == entryid)).findFirst().orElse(null);
                if (purinbill == null) {
                    purinbill = BusinessDataServiceHelper.loadSingle("im_purinbill", "billentry,billentry.qty", new QFilter[]{new QFilter("billentry.id", "=", entryid)});
                    purinBills.add(purinbill);
                }
                DynamicObjectCollection collection = purinbill.getDynamicObjectCollection("billentry");
                for (DynamicObject object:collection){
                    if(object.getLong("id") == entryid)object.set("qty",row.getBigDecimal("yem_inboundquantity_rk"));
                }
            }
        }

        // The purchase inbound bills are saved only when at least one was changed in the loop.
        if(!purinBills.isEmpty())SaveServiceHelper.save(purinBills.toArray(new DynamicObject[0]));
    }
    /**
     * Rolls yem_jsgl_rkxx rows up to contract rows where yem_contractid_rk equals
     * yem_srcbillid_ht. Amount is the sum of yem_amounts_rk and quantity the sum of
     * yem_inqtyunsettled_rk. Example: rows (500, 5) and (300, 3) for contract 7 give amount 800
     * and quantity 8. Contract rows with no matching rows keep their values.
     */
    private void updateHTMessage(){
        DynamicObjectCollection htxx = this.getModel().getEntryEntity("yem_jsgl_htxx");
        DynamicObjectCollection rkxx = this.getModel().getEntryEntity("yem_jsgl_rkxx");
        Map<Long, List<DynamicObject>> collected = rkxx.stream().collect(Collectors.groupingBy(x -> x.getLong("yem_contractid_rk")));
        for(int i=0;i<htxx.size();i++){
            long srcbillid = htxx.get(i).getLong("yem_srcbillid_ht");
            List<DynamicObject> rkData = collected.get(srcbillid);
            if(rkData!=null){
                BigDecimal qty=BigDecimal.ZERO;
                BigDecimal amount=BigDecimal.ZERO;
                for(DynamicObject rkDatum:rkData){
                    amount=amount.add(rkDatum.getBigDecimal("yem_amounts_rk"));
                    qty=qty.add(rkDatum.getBigDecimal("yem_inqtyunsettled_rk"));
                }
                this.getModel().setValue("yem_settleamount_ht", amount,i);
                this.getModel().setValue("yem_difqty_ht", qty,i);
            }
        }
    }

    /**
     * Trade nature, currency and supplier are editable only while there are no contract rows,
     * because they filter the contract picker and the first contract fills supplier and currency.
     */
    private void updateFiledEnable() {
        DynamicObjectCollection htxx = this.getModel().getEntryEntity("yem_jsgl_htxx");
        this.getView().setEnable(htxx.isEmpty(),"yem_natureoftrade","yem_fromcurr","yem_supplier");
    }

    /**
     * Recomputes yem_settledquantity on im_purinbill entries with billstatus C whose mainbillid is
     * one of this bill's contract ids. Each total is the quantity from other settlement bills plus
     * this bill's rows, both summed per yem_entryid_rk. Example: 4 elsewhere plus 3 here gives
     * 7.00. Nothing happens when yem_isfinalsett is A.
     */
    private void updateInPurBillSettleQty(DynamicObject dataEntity) {
        if("A".equals(dataEntity.getString("yem_isfinalsett")))return;
        DynamicObjectCollection htxx = dataEntity.getDynamicObjectCollection("yem_jsgl_htxx");
        List<Long> htIDs = htxx.stream().map(x -> x.getLong("yem_srcbillid_ht")).collect(Collectors.toList());
        QFilter qFilter = new QFilter("billentry.mainbillid", "in", htIDs);
        qFilter.and("billstatus","=","C");
        DynamicObject[] purinbill = BusinessDataServiceHelper.load("im_purinbill", "billentry.yem_settledquantity,billentry.id", new QFilter[]{qFilter});
        //查询其他采购结算业务单的结算数量
        QFilter qFilter_settle = new QFilter("yem_jsgl_rkxx.yem_contractid_rk", "in", htIDs);
        // This bill is excluded by id so its stored rows aren't counted twice; its current
        // in-memory rows are added from map_current instead.
        qFilter_settle.and("id", "!=",  dataEntity.getPkValue());
        DataSet pursettlem = ORM.create().queryDataSet(this.getClass().getName(), "yem_sm_pursettlem", "yem_jsgl_rkxx.yem_entryid_rk,yem_jsgl_rkxx.yem_inqtyunsettled_rk", new QFilter[]{qFilter_settle});
        HashMap<Long, BigDecimal> map_other = new HashMap<>();
        for (Row row:pursettlem){
            Long rk_id = row.getLong("yem_jsgl_rkxx.yem_entryid_rk");
            BigDecimal decimal = row.getBigDecimal("yem_jsgl_rkxx.yem_inqtyunsettled_rk");
            map_other.merge(rk_id, decimal, BigDecimal::add);
        }
        //查询本单的结算数量
        DynamicObjectCollection rkxx = dataEntity.getDynamicObjectCollection("yem_jsgl_rkxx");
        // Several rows pointing at the same inbound entry are merged by adding their quantities.
        Map<Long,BigDecimal> map_current = rkxx.stream().collect(Collectors.toMap(x->x.getLong("yem_entryid_rk"), y->y.getBigDecimal("yem_inqtyunsettled_rk"), BigDecimal::add));
        //更新入库单结算数量
        for (DynamicObject object:purinbill){
            DynamicObjectCollection collection = object.getDynamicObjectCollection("billentry");
            for (DynamicObject row:collection){
                long id = row.getLong("id");
                // Entries referenced by neither this bill nor other settlement bills are skipped
                // and keep their stored value.
                if(!map_other.containsKey(id) && !map_current.containsKey(id))continue;
                row.set("yem_settledquantity",BigDecimalUtils.add(map_other.get(id), map_current.get(id), 2));
            }
        }
        SaveServiceHelper.save(purinbill);
    }


    /**
     * Deleting contract rows is refused with a tip while any yem_jsgl_rkxx row still carries a
     * deleted row's source bill id; one such row cancels the whole delete.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        EntryProp entryProp = e.getEntryProp();
        String name = entryProp.getName();
        int[] rowIndexs = e.getRowIndexs();
        if("yem_jsgl_htxx".equals(name)){
            for(int rowIndex:rowIndexs){
                Long contractID = (Long)this.getModel().getValue("yem_srcbillid_ht", rowIndex);
                DynamicObjectCollection rkxx = this.getModel().getEntryEntity("yem_jsgl_rkxx");
                List<DynamicObject> collected = rkxx.stream().filter(x -> x.getLong("yem_contractid_rk") == (long)contractID).collect(Collectors.toList());
                if(!collected.isEmpty()){
                    this.getView().showTipNotification("请先删除该合同关联的入库信息！");
                    e.setCancel(true);
                }
            }
        }
    }

    /**
     * Removing yem_jsgl_rkxx rows recomputes settled quantities without them, saves the bill at
     * once and re-applies cell locking.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        EntryProp entryProp = e.getEntryProp();
        String entryPropName = entryProp.getName();
        IDataModel model = this.getModel();
        if("yem_jsgl_rkxx".equals(entryPropName)){
            updateInPurBillSettleQty(this.getModel().getDataEntity(true));
            SaveServiceHelper.save(new DynamicObject[]{this.getModel().getDataEntity(true)});
            setContractEnable();
        }
        if ("yem_jsgl_htxx".equals(entryPropName)){
            // Supplier and currency are cleared once the last contract row is removed, so they must
            // be re-derived from the next selected contract.
            if(model.getEntryEntity("yem_jsgl_htxx").isEmpty()){
                model.setValue("yem_supplier", null);
                model.setValue("yem_fromcurr", null);
            }
            updateFiledEnable();
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("yem_jsgl_htxx");
            // Rows in the three dependent entries whose contract id is no longer on a remaining
            // contract row are removed, then settled quantities are recomputed; the bill itself
            // isn't saved in this branch.
            List<Long> htIDs = collection.stream().map(x -> x.getLong("yem_srcbillid_ht")).collect(Collectors.toList());
            deleteEntryRow(htIDs,"yem_jsgl_rkxx","yem_contractid_rk");
            deleteEntryRow(htIDs,"yem_jsgl_qtfy","yem_contractid_qt");
            deleteEntryRow(htIDs,"yem_jsgl_djxx","yem_contractid_dj");
            updateInPurBillSettleQty(this.getModel().getDataEntity(true));
        }
        // Removing fee rows re-sums fees for every contract, so a contract that lost its last fee
        // row drops to zero.
        if("yem_jsgl_qtfy".equals(entryPropName) ){
            updateExpenseAmountToContract(null);
        }
    }

    /**
     * @Description 设置合同字段是否可以编辑
     **/

    private void setContractEnable(){
        // Locks the contract cell of each row whose source bill id appears on any yem_jsgl_rkxx
        // row, so a contract with picked rows can't be swapped; this method only disables cells.
        IDataModel model = this.getModel();
        DynamicObjectCollection rkxx = model.getEntryEntity("yem_jsgl_rkxx");
        Set<Long> collected = rkxx.stream().map(x -> x.getLong("yem_contractid_rk")).collect(Collectors.toSet());
        DynamicObjectCollection htxx = model.getEntryEntity("yem_jsgl_htxx");
        for(int i=0;i<htxx.size();i++)
            if(collected.contains(htxx.get(i).getLong("yem_srcbillid_ht")))
                this.getView().setEnable(false,i,"yem_contractno_ht");
    }
    /**
     * @Description 删除HT后，删除对应分录
     **/
    private void deleteEntryRow(List<Long> htIDs,String entryName, String filedName) {
        // Keeps only rows whose id field is in htIDs, so a row with id 0 is removed unless htIDs
        // holds 0. The collection is edited in place, and then the grid is refreshed.
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObjectCollection jsgl_rkxx = model.getEntryEntity(entryName);
        Iterator<DynamicObject> iterator = jsgl_rkxx.iterator();
        while (iterator.hasNext()) {
            DynamicObject row = iterator.next();
            if(!htIDs.contains(row.getLong(filedName)))iterator.remove();
        }
        view.updateView(entryName);
    }
    /**
     *@Description 按钮事件前
     **/

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // chooserkmx is cancelled with a tip when no contract row has a source bill id, so the
        // warehouse picker in afterDoOperation only opens once some contract is chosen.
        FormOperate control = (FormOperate) args.getSource();
        String key = control.getOperateKey();
        if("chooserkmx".equals(key)) {
            DynamicObjectCollection htxx = this.getModel().getEntryEntity("yem_jsgl_htxx");
            List<DynamicObject> collect = htxx.stream().filter(x -> YEM.isNotEmpty(x.getLong("yem_srcbillid_ht"))).collect(Collectors.toList());
            if (collect.isEmpty()) {
                this.getView().showTipNotification("请先填写合同信息！");
                args.setCancel(true);
            }
        }
    }
    /**
     *@Description 按钮事件后
     **/

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        IDataModel model = this.getModel();
        if("chooserkmx".equals(operateKey)){
           // The warehouse form opens modally with the current contract row's source bill id and
           // the header yem_isfinalsett as custom parameters; its action id sends the result to
           // the yem_sm_selectwarehouse branch of closedCallBack.
           int index= model.getEntryCurrentRowIndex("yem_jsgl_htxx");
           Object srcbillid =  model.getValue("yem_srcbillid_ht",index);
           Object isfinalsett =  model.getValue("yem_isfinalsett");
           FormShowParameter parameter=new FormShowParameter();
           parameter.setFormId("yem_sm_selectwarehouse");
           parameter.setStatus(OperationStatus.ADDNEW);
           parameter.getOpenStyle().setShowType(ShowType.Modal);
           parameter.setCustomParam("contractID",srcbillid);
           parameter.setCustomParam("isfinalsett",isfinalsett);
           CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), "yem_sm_selectwarehouse");
           parameter.setCloseCallBack(closeCallBack);
           this.getView().showForm(parameter);
        }
    }

    /**
     * @Description 获取仓库入库收料数量
     **/

    private BigDecimal getWarehouseQty(Object primaryKeyValue) {
        // Sums billentry.qty over im_purinbill entries whose mainbillid equals the given id on
        // bills with billstatus C. Example: entries of 40 and 60 give 100, and no match gives
        // zero.
        QFilter qFilter = new QFilter("billentry.mainbillid", "=", primaryKeyValue);
        qFilter.and("billstatus","=","C");
        BigDecimal allQty=BigDecimal.ZERO;
        //查询入库数量
        DynamicObjectCollection purinbill = QueryServiceHelper.query("im_purinbill", "billentry,billentry.qty", new QFilter[]{qFilter});
        BigDecimal qty = purinbill.stream().map(x->x.getBigDecimal("billentry.qty")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
        allQty=allQty.add(qty);
        return allQty;
    }

    /**
     * Opens keyFiled's F7 list form, taken from its list config, as a modal 1200×600 px
     * multi-select lookup filtered by qFilter and titled with the entity's display name. The
     * closedCallBack argument becomes the action id that closedCallBack branches on.
     */
    private void showBillList(String keyFiled,String closedCallBack,QFilter qFilter) {
        ListShowParameter listParam = new ListShowParameter();
        listParam.setBillFormId(keyFiled);
        FormConfig formConfig = FormMetadataCache.getListFormConfig(keyFiled);
        listParam.setFormId(formConfig.getF7ListFormId());
        ListFilterParameter parameter = new ListFilterParameter();
        parameter.getQFilters().add(qFilter);
        listParam.setListFilterParameter(parameter);
        listParam.setParentPageId(this.getView().getPageId());
        listParam.setMultiSelect(true);
        listParam.setStatus(OperationStatus.VIEW);
        listParam.getOpenStyle().setShowType(ShowType.Modal);
        listParam.getOpenStyle().setCacheId(listParam.getPageId());
        listParam.setLookUp(true);
        listParam.setCaption(EntityMetadataCache.getDataEntityType(keyFiled).getDisplayName().getLocaleValue());
        StyleCss inlineStyleCss = new StyleCss();
        inlineStyleCss.setWidth("1200px");
        inlineStyleCss.setHeight("600px");
        listParam.getOpenStyle().setInlineStyleCss(inlineStyleCss);
        CloseCallBack closeCallBack = new CloseCallBack(this.getClass().getName(), closedCallBack); // 设置回传标识，便于区分
        listParam.setCloseCallBack(closeCallBack);
        this.getView().showForm(listParam);
    }

}
