/*
 * Lets the user pick purchase inbound entries to settle against the contracts on the parent
 * purchase settlement bill. On creation it takes the contract ids from the parent's yem_jsgl_htxx
 * rows and queries inbound bills in status "C" whose entries reference those contracts. It adds
 * one grid row per inbound entry, preselecting rows that already exist on the parent's
 * yem_jsgl_rkxx entry and reusing their figures. Edits to quantity, price or amount recompute the
 * dependent field in the same row. OK returns the selected rows to the parent and closes the form.
 * The form must be opened from a parent view, since afterCreateNewData reads the parent model.
 */
package yem.wm.sm.bill.pursettlem.dynamic;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.BigDecimalUtils;
import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;

public class SelectedWarehouseDetailsFromPlugin extends AbstractFormPlugin implements Plugin {
    @Override
    public void registerListener(EventObject e) {
        // Only btnok gets a click listener, so click below is reached only for that button.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view  = this.getView();
        IDataModel  model = view.getModel();
        IFormView parentView = view.getParentView();
        IDataModel parentModel = parentView.getModel();
        DynamicObjectCollection htxx = parentModel.getEntryEntity("yem_jsgl_htxx");
        // Contract rows with an empty source id are dropped before building the IN filter.
        List<Long> contractID = htxx.stream().filter(x -> YEM.isNotEmpty(x.getLong("yem_srcbillid_ht")))
                .map(y -> y.getLong("yem_srcbillid_ht"))
                .collect(Collectors.toList());
        // The final-settlement flag is copied from the parent before the loop, because both the
        // loop and propertyChanged read it from this form's model.
        this.getModel().setValue("yem_isfinalsett",parentModel.getValue("yem_isfinalsett"));

        QFilter qFilter = new QFilter("billentry.mainbillid",QCP.in,contractID);
        qFilter.and("billstatus",QCP.equals,"C");
        String selectFields = DynamicObjectUtil.getSelectfieldsFast(
                //表标识
                "im_purinbill",
                //需要取消的字段
                new String[] {"billentry"});
        // The header fields come from getSelectfieldsFast, with the billentry collection excluded.
        // The entry id and header id are appended, so each result row is one inbound entry
        // flattened together with its bill header fields.
        DynamicObjectCollection purinbill = QueryServiceHelper.query("im_purinbill", selectFields+",billentry.id,id", new QFilter[] {qFilter});
        DynamicObject dataEntity = parentModel.getDataEntity(true);
        DynamicObjectCollection rkxx = dataEntity.getDynamicObjectCollection("yem_jsgl_rkxx");
        // Existing parent rows are grouped by inbound entry id, and only the first row of each
        // group is used below.
        Map<Long, List<DynamicObject>> listMap = rkxx.stream()
                .collect(Collectors.groupingBy(x -> x.getLong("yem_entryid_rk")));
        ArrayList<Integer> selectRows = new ArrayList<>();
        for (DynamicObject row : purinbill){
            //获取录入结算数量(采购入库单明细结算数量)
            BigDecimal settlementQTY = row.getBigDecimal("billentry.qty");
            //若是最终结算，判断结算数量是否=0,=0过滤
            if ("B".equals(this.getModel().getValue("yem_isfinalsett"))){
                // Under final settlement, the default quantity is the remaining amount at scale 4:
                // inbound 10 minus settled 4 gives 6.0000. Entries with nothing left are skipped
                // and get no grid row.
                settlementQTY = BigDecimalUtils.sub(settlementQTY, row.getBigDecimal("billentry.yem_settledquantity"),4);
                if (settlementQTY.compareTo(BigDecimal.ZERO) == 0) {
                    continue;
                }
            }
            String billno = row.getString("billno");
            long entryid_rk = row.getLong("billentry.id");
            // A row is created only after the zero-quantity check, so the row indexes collected in
            // selectRows match the rows actually added.
            int rowindex = this.getModel().createNewEntryRow("yem_entryentity");
            this.getModel().setValue("yem_purchasecon_rk", row.getString("billentry.mainbillnumber"),rowindex);//采购合同编号
            this.getModel().setValue("yem_warhousepurin_rk", billno,rowindex);//采购入库单编号
            this.getModel().setValue("yem_material_rk", row.getLong("billentry.materialmasterid"),rowindex);//物料主数据
            this.getModel().setValue("yem_inboundquantity_rk", row.getBigDecimal("billentry.qty"),rowindex);//入库数量
            // Despite its name, this column receives the entry's already-settled quantity;
            // propertyChanged subtracts it from the inbound quantity to get the allowed maximum.
            this.getModel().setValue("yem_qtyunsettled_rk", row.getBigDecimal("billentry.yem_settledquantity"),rowindex);//未结算数量
            this.getModel().setValue("yem_units_rk", row.getLong("billentry.unit"),rowindex);//单位
            this.getModel().setValue("yem_entryid_rk", entryid_rk,rowindex);//入库单明细行号
            this.getModel().setValue("yem_impurid_rk",row.getLong("id"),rowindex);//入库单主表id
            this.getModel().setValue("yem_contactid_rk",row.getLong("billentry.mainbillid"),rowindex);//合同主表id
            // If the parent already holds this inbound entry, its quantity, amount and price are
            // restored instead of the defaults, and the row is remembered for preselection.
            if (listMap.containsKey(entryid_rk)){
                this.getModel().setValue("yem_inqtyunsettled_rk",listMap.get(entryid_rk).get(0).getBigDecimal("yem_inqtyunsettled_rk"),rowindex);//本次结算数量
                this.getModel().setValue("yem_amounts_rk",listMap.get(entryid_rk).get(0).getBigDecimal("yem_amounts_rk"),rowindex);//本次结算金额
                this.getModel().setValue("yem_prices_rk",listMap.get(entryid_rk).get(0).getBigDecimal("yem_prices_rk"),rowindex);//本次结算单价
                selectRows.add(rowindex);
                continue;
            }
            this.getModel().setValue("yem_inqtyunsettled_rk",settlementQTY,rowindex);//本次结算数量
            this.getModel().setValue("yem_prices_rk",row.getBigDecimal("billentry.priceandtax"),rowindex);//本次结算单价
            // Default amount is quantity times tax-inclusive price at scale 2, for example 6 ×
            // 12.5 = 75.00.
            this.getModel().setValue("yem_amounts_rk",BigDecimalUtils.multiply(settlementQTY,row.getBigDecimal("billentry.priceandtax"),2),rowindex);//本次结算金额
        }
        int[] ints = selectRows.stream().mapToInt(Integer::intValue).toArray();
        EntryGrid entryentity = (EntryGrid) this.getControl("yem_entryentity");
        // Rows restored from the parent are ticked, so pressing OK without changes returns them
        // again.
        entryentity.selectRows(ints,0);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        IDataModel model = this.getModel();
        // The changed row is the one edited (also while afterCreateNewData fills the rows).
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first entry of the change set is used, so the recalculation applies to a single
        // row.
        int index = changeSet[0].getRowIndex();
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();
        /**
         * 改单价时算金额
         * 改金额时算单价
         * 改数量时判断并算金额
         */
        model.beginInit();
        switch (key){
            case "yem_inqtyunsettled_rk":
                //若是最终结算，本次结算数量不能大于入库数量减已结算数量
                if ("B".equals(model.getValue("yem_isfinalsett"))){
                    Object inboundquantity = this.getModel().getValue("yem_inboundquantity_rk",index);//入库数量
                    Object qtyunsettled = this.getModel().getValue("yem_qtyunsettled_rk",index);//未结算数量
                    // The entered quantity must not exceed inbound minus settled at scale 4. For
                    // example, inbound 10 and settled 4 allow 6, so entering 7 restores the old
                    // value, shows a tip and breaks without recomputing the amount. A valid value
                    // falls through to the price case.
                    if (((BigDecimal) newValue).compareTo(BigDecimalUtils.sub(inboundquantity, qtyunsettled, 4)) > 0){
                        this.getModel().setValue("yem_inqtyunsettled_rk",oldValue,index);
                        this.getView().showTipNotification("最终结算时,本次结算数量不能大于未结算数量!");
                        break;
                    }
                }
                //数量有效时继续按单价重算金额
            case "yem_prices_rk":
                //本次结算数量
                Object inqtyunsettled = model.getValue("yem_inqtyunsettled_rk",index);
                //单价
                Object prices = model.getValue("yem_prices_rk",index);
                //金额
                model.setValue("yem_amounts_rk", BigDecimalUtils.multiply(inqtyunsettled, prices, 2),index);
                break;
            case "yem_amounts_rk":
                //本次结算数量
                Object difqty = model.getValue("yem_inqtyunsettled_rk",index);
                // Changing the amount back-computes the price as amount ÷ quantity at scale 2, for
                // example 75 ÷ 6 = 12.50.
                model.setValue("yem_prices_rk", BigDecimalUtils.div(newValue, difqty, 2),index);
                break;
            default:
                break;
        }
        model.endInit();
        this.getView().updateView("yem_entryentity");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IFormView view = this.getView();
        if ("btnok".equals(key)){
            EntryGrid entryGrid = (EntryGrid) this.getControl("yem_entryentity");
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("yem_entryentity");
            // getSelectRows gives grid indexes, which are used directly as positions in the entry
            // collection.
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows.length == 0){
                view.showTipNotification("请至少选择一行入库明细进行回填!");
                return;
            }
            List<DynamicObject> selectRowData = new ArrayList<>();
            for (int selectRow : selectRows) {
                BigDecimal inqtyunsettled_rk = entryEntity.get(selectRow).getBigDecimal("yem_inqtyunsettled_rk");
                // The first selected row whose quantity is zero or negative aborts the whole
                // return, and nothing is sent back to the parent.
                if (inqtyunsettled_rk.compareTo(BigDecimal.ZERO) <= 0){
                    view.showTipNotification("请选择本次结算数量大于0的行!");
                    return;
                }
                selectRowData.add(entryEntity.get(selectRow));
            }
            // The parent receives the list of selected row objects; closing the form follows the
            // hand-off.
            view.returnDataToParent(selectRowData);
            view.close();
        }


    }
}
