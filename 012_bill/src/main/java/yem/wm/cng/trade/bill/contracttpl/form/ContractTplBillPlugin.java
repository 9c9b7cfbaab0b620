/*
 * Keeps a contract bill's material rows and their nested delivery-plan rows consistent while the
 * form is edited. propertyChanged routes each change-set entry by field key to a helper that
 * recomputes commission amount or price from quantity, a cubic volume from three dimensions, a
 * plan row's delivery date or lead time, or plan quantities converted to base units through
 * getRate. afterAddRow gives a newly added plan row the parent row's material and units and the
 * part of the row quantity not yet planned. Helpers either write with model.setValue or set the
 * row object directly and refresh the control with updateView.
 */
package yem.wm.cng.trade.bill.contracttpl.form;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.BigDecimalUtils;
import yem.base.common.utils.DateUtil;
import yem.base.common.utils.YEM;
import yem.wm.cng.trade.bill.utils.BusinessUtil;

/**
 * Holds no fields of its own; all state is read from and written to the bill's data model through
 * getModel and getView.
 */
public class ContractTplBillPlugin extends AbstractBillPlugIn {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // The field key is read once per event, so every entry of a batch goes to the same handler
        // and only the row indexes differ.
        String name = e.getProperty().getName();
        IDataModel model = this.getModel();
        // Every change in the change set is read, so a batch change that touches several rows
        // recalculates each of them.
        for (ChangeData changeData : e.getChangeSet()) {
        int index = changeData.getRowIndex();
        // For plan-entry fields, index is the plan row and parentRowIndex is the material row that
        // owns it; material-row fields use index alone.
        int parentRowIndex = changeData.getParentRowIndex();
        switch (name) {
            case "yem_paycomm": {
                // Works on the header and every material row, so the row index is not passed.
                this.payCommChange(model);
                break;
            }
            case "yem_commissionprice": {
                this.commissPriceChange(model, index);
                break;
            }
            case "yem_commissionamount": {
                this.commissAmountChange(model, index);
                break;
            }
            case "yem_lenghtunitid":
            case "yem_long":
            case "yem_wide":
            case "yem_high": {
                this.setVolM3(model, index);
                break;
            }
            case "yem_material": {
                this.setMaterialSub(model, index);
                break;
            }
            case "yem_unit": {
                BusinessUtil.setSubValue(model, index, "yem_unit", "yem_planunitid");
                break;
            }
            case "yem_qty": {
                this.setQtySub(model, index);
                break;
            }
            case "yem_transportleadtime":
            case "yem_plandate": {
                // Both a lead-time edit and a plan-date edit pass yem_transportleadtime, so the
                // integer lead time is read and the delivery date is recomputed from it.
                this.setDeliverfDate(this.getView(), index, parentRowIndex, "yem_transportleadtime");
                break;
            }
            case "yem_plandeliverydate": {
                // Editing the delivery date passes its own key, so the Date branch runs and the
                // lead time is recomputed instead.
                this.setDeliverfDate(this.getView(), index, parentRowIndex, "yem_plandeliverydate");
                break;
            }
            case "yem_planqty": {
                this.setBaseQty(index, parentRowIndex);
                break;
            }
        }
        }
    }

    /**
     * Converts an edited plan quantity to base units using the unit pair of the owning material
     * row; e.g. plan qty 10 with a rate of 1000 gives base plan qty 10000.
     */
    private void setBaseQty(int index,int parentRowIndex) {
        DynamicObject rowEntity = this.getModel().getEntryRowEntity("yem_materialentry", parentRowIndex);
        BigDecimal rate = this.getRate(rowEntity);
        BigDecimal yem_planqty = (BigDecimal) this.getModel().getValue("yem_planqty", index,parentRowIndex);
        this.getModel().setValue("yem_baseplanqty",yem_planqty.multiply(rate),index,parentRowIndex);
    }

    /**
     * The runtime type of fieldKey's value picks the direction: a Date recomputes the lead time,
     * an Integer recomputes the delivery date. Nothing changes unless both the plan date and that
     * value are set.
     */
    public void setDeliverfDate(IFormView view, int index, int parentRowIndex, String fieldKey) {
        IDataModel model = view.getModel();

        Date yem_plandate = (Date) model.getValue("yem_plandate", index, parentRowIndex);
        Object value = model.getValue(fieldKey, index, parentRowIndex);

        if (yem_plandate != null && value != null) {
            // Results are written to the row object and each control is refreshed with updateView,
            // instead of going through model.setValue, so the two branches do not set each other
            // off.
            DynamicObject rowEntity = model.getEntryRowEntity("yem_cng_recdelplan", index, parentRowIndex);
            if (value instanceof Date) {
                // 按日期差计算运输提前期天数
                Date date = (Date) value;
                rowEntity.set("yem_transportleadtime", DateUtil.countDays(date, yem_plandate));
                view.updateView("yem_transportleadtime", index, parentRowIndex);
            } else if (value instanceof Integer) {


                // Only reached when the value is an Integer, which is the lead-time field.
                int days = (int) value;
                // The delivery date lies that many days before the plan date; a lead time of 5
                // moves it five days earlier.
                rowEntity.set("yem_plandeliverydate", DateUtil.addDays(yem_plandate, -days));
                view.updateView("yem_plandeliverydate", index, parentRowIndex);
            }
        }
    }


    // 数量变更时同步唯一一行计划的数量
    public void setQtySub(IDataModel model, int index) {
        // Reads yem_qty of the changed row, and only a positive value is propagated.
        BigDecimal qty = (BigDecimal) model.getValue("yem_qty", index);
        // A zero or negative quantity leaves the plan rows untouched.
        if (qty.compareTo(BigDecimal.ZERO) > 0) {
            DynamicObject rowEntity = model.getEntryRowEntity("yem_materialentry", index);
            BigDecimal rate = this.getRate(rowEntity);
            DynamicObjectCollection collection = rowEntity.getDynamicObjectCollection("yem_cng_recdelplan");
            // With zero plan rows or more than one, nothing is synced, because no single row holds
            // the whole quantity; plan row 0 is the only row in this case.
            if (YEM.isNotEmpty(collection) && collection.size() == 1) {
                model.setValue("yem_planqty", qty, 0, index);
                // Example: qty 50 with a rate of 2 writes plan qty 50 and base plan qty 100.
                model.setValue("yem_baseplanqty", qty.multiply(rate), 0, index);
            }
        }
    }

    /**
     * Copies the row's material onto every plan row and resets each plan row's plan unit and base
     * unit to the material's base unit. Both become null when the material is cleared.
     */
    public void setMaterialSub(IDataModel model, int index) {
        DynamicObject rowEntity = model.getEntryRowEntity("yem_materialentry", index);
        DynamicObjectCollection collection = rowEntity.getDynamicObjectCollection("yem_cng_recdelplan");
        if (YEM.isNotEmpty(collection)) {
            DynamicObject yem_material = (DynamicObject) model.getValue("yem_material", index);
            for (int i = 0; i < collection.size(); i++) {
                // The material is set on the row object, while the two units go through setValue
                // for plan row i under material row index.
                collection.get(i).set("yem_materialplan", yem_material);
                // 基本单位
                DynamicObject baseunit = yem_material != null ? yem_material.getDynamicObject("baseunit") : null;
                // 计划单位
                model.setValue("yem_planunitid", yem_material != null ? baseunit : null, i, index);
                model.setValue("yem_baseunitplan", yem_material != null ? baseunit : null, i, index);
            }
        }

        // The whole plan grid is refreshed because yem_materialplan was set without going through
        // the model.
        this.getView().updateView("yem_cng_recdelplan");
    }

    // 非 C 时清空佣金类型和佣金单价
    public void payCommChange(IDataModel model) {
        String yem_paycomm = (String) model.getValue("yem_paycomm");
        // A null pay-commission value also counts as not C.
        if (!"C".equals(yem_paycomm)) {
            model.setValue("yem_commissionty", null);
            DynamicObjectCollection cn_spxx = model.getEntryEntity("yem_materialentry");
            for (int i = 0; i < cn_spxx.size(); i++) {
                // Each material row's price is zeroed separately through setValue.
                model.setValue("yem_commissionprice", BigDecimal.ZERO, i);
            }
        }
    }

    // 佣金单价修改
    public void commissPriceChange(IDataModel model, int index) {
        // Amount is qty × price, rounded to the scale BusinessUtil.getScale returns for the amount
        // field; e.g. qty 4 and price 2.5 at scale 2 give 10.00.
        DynamicObject cnSpxx = model.getEntryRowEntity("yem_materialentry", index);
        BigDecimal qty = cnSpxx.getBigDecimal("yem_qty");
        BigDecimal commissionprice = cnSpxx.getBigDecimal("yem_commissionprice");
        int scale = BusinessUtil.getScale(this, true, "yem_commissionamount");
        // Set on the row object and refreshed explicitly, so the amount change does not go on to
        // recompute the price.
        cnSpxx.set("yem_commissionamount", BigDecimalUtils.multiply(qty, commissionprice, scale));
        this.getView().updateView("yem_commissionamount", index);
    }

    // 佣金金额修改
    public void commissAmountChange(IDataModel model, int index) {
        DynamicObject cnSpxx = model.getEntryRowEntity("yem_materialentry", index);
        BigDecimal qty = cnSpxx.getBigDecimal("yem_qty");
        BigDecimal commissionamount = cnSpxx.getBigDecimal("yem_commissionamount");
        int scale = BusinessUtil.getScale(this, false, "yem_commissionprice");
        // Price is amount ÷ qty at the price field's scale, e.g. amount 10 over qty 4 gives 2.5; a
        // zero or negative quantity gives price 0 rather than dividing.
        BigDecimal price = qty.compareTo(BigDecimal.ZERO) > 0
                ? BigDecimalUtils.div(commissionamount, qty, scale)
                : BigDecimal.ZERO;
        // Written to the row object for the same reason as in commissPriceChange, so the price and
        // amount handlers do not trigger each other.
        cnSpxx.set("yem_commissionprice", price);
        this.getView().updateView("yem_commissionprice", index);
    }

    // 计算V
    public void setVolM3(IDataModel model, int index) {
        // Converts each dimension from the row's length unit to the unit numbered "m" and
        // multiplies them. The rate is applied once per dimension, so the volume scales by its
        // cube: dimensions 100, 50 and 20 at a rate of 0.01 give 1 × 0.5 × 0.2 = 0.1.
        DynamicObject lenghtunitid = (DynamicObject) model.getValue("yem_lenghtunitid", index);
        // The metre unit is looked up by number on every call, and only its id is loaded.
        DynamicObject unitM = BusinessDataServiceHelper.loadSingle("bd_measureunits", "id",
                new QFilter[]{new QFilter("number", "=", "m")});
        DynamicObject material = (DynamicObject) model.getValue("yem_material", index);
        BigDecimal rate = YEM.getUnitRate(material, lenghtunitid, unitM);
        BigDecimal yemLong = (BigDecimal) model.getValue("yem_long", index);
        BigDecimal yemWide = (BigDecimal) model.getValue("yem_wide", index);
        BigDecimal yemHigh = (BigDecimal) model.getValue("yem_high", index);
        model.setValue("yem_volm3", yemLong.multiply(rate).multiply(yemWide).multiply(rate)
                .multiply(yemHigh).multiply(rate), index);
    }


    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only the first added row is handled, and only additions to the plan entry lead to any
        // change.
        String name = e.getEntryProp().getName();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        int row = rowDataEntities[0].getRowIndex();
        int parentRowIndex = rowDataEntities[0].getParentRowIndex();
        if ("yem_cng_recdelplan".equals(name)) {
            this.addIndexRow(row, parentRowIndex);
        }
    }

    /**
     * Fills a new plan row with what is left to plan. Material qty 100 with plan rows summing to
     * 90 gives the new row 10, and base qty 10 × rate. When the plan already covers the quantity,
     * the row gets no quantity.
     */
    private void addIndexRow(int index, int parentRowIndex) {

        DynamicObject rowEntity = this.getModel().getEntryRowEntity("yem_materialentry", parentRowIndex);
        BigDecimal yem_qty = rowEntity.getBigDecimal("yem_qty");
        DynamicObjectCollection collection = rowEntity.getDynamicObjectCollection("yem_cng_recdelplan");
        BigDecimal qty = BigDecimal.ZERO;
        // The sum runs over every plan row in the collection.
        for (DynamicObject row : collection) {
            qty = qty.add(row.getBigDecimal("yem_planqty"));
        }
        // Material and both units are copied before the quantity, whether or not any quantity is
        // left.
        this.getModel().setValue("yem_materialplan", rowEntity.get("yem_material"), index, parentRowIndex);
        this.getModel().setValue("yem_planunitid", rowEntity.get("yem_unit"), index, parentRowIndex);
        this.getModel().setValue("yem_baseunitplan", rowEntity.get("yem_baseunit"), index, parentRowIndex);
        BigDecimal addqty = yem_qty.subtract(qty);
        BigDecimal rate = this.getRate(rowEntity);
        if (addqty.compareTo(BigDecimal.ZERO) > 0) {
            this.getModel().setValue("yem_planqty", addqty, index, parentRowIndex);
            this.getModel().setValue("yem_baseplanqty", addqty.multiply(rate), index, parentRowIndex);
        }

    }

    /**
     * Rate from the row's unit to its base unit for its material. setBaseQty, setQtySub and
     * addIndexRow all use it, so each base plan quantity follows the owning material row's units.
     */
    private BigDecimal getRate(DynamicObject rowEntity) {
        return YEM.getUnitRate(rowEntity.get("yem_material"), rowEntity.get("yem_unit"), rowEntity.get("yem_baseunit"));
    }

}
