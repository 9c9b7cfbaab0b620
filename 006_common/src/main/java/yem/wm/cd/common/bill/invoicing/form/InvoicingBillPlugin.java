/*
 * Keeps derived amounts on an invoicing bill form in step with the fields a user edits.
 * propertyChanged dispatches on the changed field's name. Header charge settings for fee,
 * insurance and other each recompute a foreign and a local-currency total, using a mark A, B or C,
 * a rate, the gross weight or the sum of yem_amt over the material lines. Row fields trigger
 * chains over the local-currency total, tax, amount without tax, unit prices and base quantity.
 * The setValue calls made here can raise further property changes that this same dispatcher
 * handles, so one edit may cascade, for example yem_amount to yem_totalamountloc to tax and net
 * amounts to yem_pricenotaxloc. Model values are cast straight to BigDecimal or String, so a null
 * field makes most helpers throw.
 */
package yem.wm.cd.common.bill.invoicing.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class InvoicingBillPlugin extends AbstractBillPlugIn {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        // Only the first change is read; a negative row index, which is a header-level change,
        // skips every recalculation below except the header fee cases.
        int rowIndex = changeSet[0].getRowIndex();
        // yem_materialentry and all the row cases are absent from this list, so a header-level
        // change to any of them ends here.
        if(rowIndex < 0 && !Arrays.asList("yem_feemarknames", "yem_feerate", "yem_insurmarknames",
                "yem_insurrate", "yem_othermarknames", "yem_otherrate", "yem_exrate",
                "yem_grossweight").contains(name))
            return;
        switch (name) {
            case "yem_feemarknames":
                //费用标识
            case "yem_feerate":
                //费用费率
                yem_fee();
                break;
            case "yem_insurmarknames":
                //保险标识
            case "yem_insurrate":
                //保险费率
                yem_insur();
                break;
            case "yem_othermarknames":
                //其他标识
            case "yem_otherrate":
                //其他费率
                yem_other();
                break;
            // Gross weight, the exchange rate and the material lines feed all three charge types,
            // so all three are recalculated.
            case "yem_exrate":
                //汇率
            case "yem_grossweight":
                //毛重
            case "yem_materialentry":
                //物料明细
                yem_fee();
                yem_insur();
                yem_other();
                break;

            case "yem_totalamountloc":
                // yem_amountnotaxloc reads yem_taxamountloc, so it has to run after
                // yem_taxamountloc or it would subtract the old tax.
                yem_priceloc(rowIndex);
                yem_taxamountloc(rowIndex);
                yem_amountnotaxloc(rowIndex);
                break;

            case "yem_taxamountloc":
                //本位币税额
                yem_amountnotaxloc(rowIndex);
                yem_priceloc(rowIndex);
                break;
            case "yem_etaxrate":
                //税率
                yem_taxamountloc(rowIndex);
                break;
            case "yem_amountnotaxloc":
                //本位币不含税金额
                yem_pricenotaxloc(rowIndex);
                break;
            case "yem_qtynotaxloc":
                //本位币不含税数量
                yem_priceloc(rowIndex);
                yem_pricenotaxloc(rowIndex);

                // The base quantity is a plain copy of the net quantity.
                yem_baseqty(rowIndex);
                break;
            case "yem_rate":
            case "yem_feecurrtotal":
            case "yem_insurcurtotal":
            case "yem_othercutotal":
            case "yem_amount":
                //发票金额
                yem_totalamountloc(rowIndex);
                break;
            case "yem_amountnotax":
                //发票不含税金额
                yem_totalamountloc(rowIndex);
                break;
            case "yem_qty":
                yem_pricenotax(rowIndex);
                break;
            case "yem_price":
                // Read at the changed row; a null qty or price throws.
                BigDecimal yemQty = (BigDecimal) this.getModel().getValue("yem_qty", rowIndex);
                BigDecimal yemPrice = (BigDecimal) this.getModel().getValue("yem_price", rowIndex);
                // yem_amt = qty × price, with no rounding. A later change to yem_amt reaches the
                // charge totals only through the yem_materialentry case.
                this.getModel().setValue("yem_amt",yemQty.multiply(yemPrice), rowIndex);
                break;
        }
    }

    private void yem_baseqty(int rowIndex) {
        BigDecimal yemQtynotaxloc = (BigDecimal) this.getModel().getValue("yem_qtynotaxloc", rowIndex);
        this.getModel().setValue("yem_baseqty", yemQtynotaxloc, rowIndex);
    }

    /**
     * The unit price without tax is the amount without tax ÷ qty, rounded HALF_UP to 2 places,
     * e.g. 100 / 3 = 33.33. A qty of zero or below gives 0 instead of dividing.
     */
    private void yem_pricenotax(int rowIndex) {
        BigDecimal yemAmountnotax = (BigDecimal) this.getModel().getValue("yem_amountnotax", rowIndex);
        BigDecimal yemQty = (BigDecimal) this.getModel().getValue("yem_qty", rowIndex);
        if (yemQty.compareTo(BigDecimal.ZERO) > 0) {
            this.getModel().setValue("yem_pricenotax", yemAmountnotax.divide(yemQty, 2, RoundingMode.HALF_UP), rowIndex);
        } else {
            this.getModel().setValue("yem_pricenotax", BigDecimal.ZERO, rowIndex);
        }

    }

    /**
     * yem_priceloc = yem_totalamountloc ÷ yem_qtynotaxloc, rounded HALF_UP to 2 places. A net
     * quantity of zero or below sets 0.
     */
    private void yem_priceloc(int rowIndex) {
        BigDecimal yemTotalamountloc = (BigDecimal) this.getModel().getValue("yem_totalamountloc", rowIndex);
        BigDecimal yemQtynotaxloc = (BigDecimal) this.getModel().getValue("yem_qtynotaxloc", rowIndex);
        if (yemQtynotaxloc.compareTo(BigDecimal.ZERO) > 0) {
            this.getModel().setValue("yem_priceloc", yemTotalamountloc.divide(yemQtynotaxloc, 2, RoundingMode.HALF_UP), rowIndex);
        } else {
            this.getModel().setValue("yem_priceloc", BigDecimal.ZERO, rowIndex);
        }
    }

    /**
     * Tax = total ÷ (1 + rate), rounded to 2 places, then × rate with no further rounding. With
     * total 113 and yem_taxrate "0.13": 113 / 1.13 = 100.00, and × 0.13 = 13.0000. The rate is a
     * String parsed by new BigDecimal, so a null or non-numeric value throws. A rate of zero or
     * below gives a tax of 0.
     */
    private void yem_taxamountloc(int rowIndex) {
        BigDecimal yemTotalamountloc = (BigDecimal) this.getModel().getValue("yem_totalamountloc", rowIndex);
        String yemTaxrate = (String) this.getModel().getValue("yem_taxrate", rowIndex);
        BigDecimal taxRate = new BigDecimal(yemTaxrate);
        if (taxRate.compareTo(BigDecimal.ZERO) > 0) {
            this.getModel().setValue("yem_taxamountloc", yemTotalamountloc.divide(taxRate.add(BigDecimal.ONE), 2, RoundingMode.HALF_UP).multiply(taxRate), rowIndex);
        } else {
            this.getModel().setValue("yem_taxamountloc", BigDecimal.ZERO, rowIndex);
        }
    }

    /**
     * Net = total − tax only while the total is above 0, e.g. 113 − 13.0000 = 100.0000; otherwise
     * 0. A null tax throws here.
     */
    private void yem_amountnotaxloc(int rowIndex) {
        BigDecimal yemTotalamountloc = (BigDecimal) this.getModel().getValue("yem_totalamountloc", rowIndex);
        BigDecimal yemTaxamountloc = (BigDecimal) this.getModel().getValue("yem_taxamountloc", rowIndex);
        if (yemTotalamountloc.compareTo(BigDecimal.ZERO) > 0) {
            this.getModel().setValue("yem_amountnotaxloc", yemTotalamountloc.subtract(yemTaxamountloc), rowIndex);
        } else {
            this.getModel().setValue("yem_amountnotaxloc", BigDecimal.ZERO, rowIndex);
        }
    }

    /**
     * The row's local total = yem_amountnotax × header yem_rate − (sum of the three charge totals
     * × yem_amountnotax ÷ header yem_amount). For example, with amount without tax 400, invoice
     * amount 1000, rate 7 and charges 50: the ratio is 0.4000000000, the share 20.00, and the
     * result 2800 − 20.00 = 2780.00. The header values are read with no row index.
     */
    private void yem_totalamountloc(int rowIndex) {
        //发票不含税金额
        BigDecimal yemAmountnotax = (BigDecimal) this.getModel().getValue("yem_amountnotax", rowIndex);
        //汇率
        BigDecimal yemExrate = (BigDecimal) this.getModel().getValue("yem_rate");
        //费用-合计
        BigDecimal yemFeecurrtotal = (BigDecimal) this.getModel().getValue("yem_feecurrtotal");
        //保险-合计
        BigDecimal yemInsurcurtotal = (BigDecimal) this.getModel().getValue("yem_insurcurtotal");
        //其他-合计
        BigDecimal yemOthercutotal = (BigDecimal) this.getModel().getValue("yem_othercutotal");
        //金额（发票）
        BigDecimal yemAmount = (BigDecimal) this.getModel().getValue("yem_amount");
        //费用、保险、其他求和
        BigDecimal rmbAmt = yemFeecurrtotal.add(yemInsurcurtotal).add(yemOthercutotal);

        // The ratio stays 0 when the invoice amount is not positive, so then no charges are
        // subtracted. The charge share is rounded to two places only after the ratio is applied.
        BigDecimal ratio = BigDecimal.ZERO;
        // A null row amount leaves yem_totalamountloc untouched. The charge totals were already
        // added above, so a null charge throws even then, and a null yem_amount throws inside this
        // branch.
        if (yemAmountnotax != null) {
            //当金额（发票）大于0
            if (yemAmount.compareTo(BigDecimal.ZERO) > 0) {
                //发票不含税金额/金额
                // 表示汇总金额占比
                ratio = yemAmountnotax.divide(yemAmount, 10, RoundingMode.HALF_UP);
            }
            // 费用、保险、其他求和乘以金额占比
            BigDecimal multiplied = rmbAmt.multiply(ratio).setScale(2, RoundingMode.HALF_UP);
            this.getModel().setValue("yem_totalamountloc", yemAmountnotax.multiply(yemExrate).subtract(multiplied), rowIndex);
        }
    }

    /**
     * yem_pricenotaxloc = yem_amountnotaxloc ÷ yem_qtynotaxloc, rounded HALF_UP to 2 places, or 0
     * when the quantity is zero or below.
     */
    private void yem_pricenotaxloc(int rowIndex) {
        BigDecimal yemAmountnotaxloc = (BigDecimal) this.getModel().getValue("yem_amountnotaxloc", rowIndex);
        BigDecimal yemQtynotaxloc = (BigDecimal) this.getModel().getValue("yem_qtynotaxloc", rowIndex);
        if (yemQtynotaxloc.compareTo(BigDecimal.ZERO) > 0) {
            this.getModel().setValue("yem_pricenotaxloc", yemAmountnotaxloc.divide(yemQtynotaxloc, 2, RoundingMode.HALF_UP), rowIndex);
        } else {
            this.getModel().setValue("yem_pricenotaxloc", BigDecimal.ZERO, rowIndex);
        }
    }


    private void yem_fee() {

        //费用标识
        String yemFeemarknames = (String) this.getModel().getValue("yem_feemarknames");
        //费用费率
        BigDecimal yemFeerate = (BigDecimal) this.getModel().getValue("yem_feerate");
        //毛重
        BigDecimal yemGrossweight = (BigDecimal) this.getModel().getValue("yem_grossweight");
        //汇率
        BigDecimal yemExrate = (BigDecimal) this.getModel().getValue("yem_exrate");
        //物料明细
        DynamicObjectCollection yemMaterialentry = this.getModel().getEntryEntity("yem_materialentry");
        //金额（发票）
        BigDecimal yemAmt = BigDecimal.ZERO;
        BigDecimal feeCur = BigDecimal.ZERO;
        for (DynamicObject dynamicObject : yemMaterialentry) {
            //金额（发票）
            yemAmt = yemAmt.add(dynamicObject.getBigDecimal("yem_amt"));
        }
        // An empty mark returns before any setValue, so earlier fee values stay on the form. A
        // null mark throws here.
        if (yemFeemarknames.isEmpty()) {
            return;
        }

        if (yemFeemarknames.equals("A")) {
            feeCur = yemGrossweight.multiply(yemFeerate);
        }
        if (yemFeemarknames.equals("B")) {
            feeCur = yemAmt.multiply(yemFeerate);
        }
        if (yemFeemarknames.equals("C")) {
            feeCur = yemFeerate;
        }
        //费用-外币
        this.getModel().setValue("yem_feecur", feeCur);
        //费用-本位币
        this.getModel().setValue("yem_feecurrtotal", feeCur.multiply(yemExrate));
    }

    /**
     * Uses the same A/B/C rule as yem_fee with the insurance mark and rate, writing yem_insurcur
     * and yem_insurcurtotal. An empty mark leaves both untouched.
     */
    private void yem_insur() {
        //保险标识
        String yemInsurmarknames = (String) this.getModel().getValue("yem_insurmarknames");
        //保险费率
        BigDecimal yemInsurrate = (BigDecimal) this.getModel().getValue("yem_insurrate");
        //毛重
        BigDecimal yemGrossweight = (BigDecimal) this.getModel().getValue("yem_grossweight");
        //汇率
        BigDecimal yemExrate = (BigDecimal) this.getModel().getValue("yem_exrate");
        //物料明细
        DynamicObjectCollection yemMaterialentry = this.getModel().getEntryEntity("yem_materialentry");
        //金额（发票）
        BigDecimal yemAmt = BigDecimal.ZERO;
        BigDecimal insurCur = BigDecimal.ZERO;
        for (DynamicObject dynamicObject : yemMaterialentry) {
            //金额（发票）
            yemAmt = yemAmt.add(dynamicObject.getBigDecimal("yem_amt"));
        }

        if (yemInsurmarknames.isEmpty()) {
            return;
        }
        if (yemInsurmarknames.equals("A")) {
            insurCur = yemGrossweight.multiply(yemInsurrate);
        }
        if (yemInsurmarknames.equals("B")) {
            insurCur = yemAmt.multiply(yemInsurrate);
        }
        if (yemInsurmarknames.equals("C")) {
            insurCur = yemInsurrate;
        }
        //保险-外币
        this.getModel().setValue("yem_insurcur", insurCur);
        //保险-本位币
        this.getModel().setValue("yem_insurcurtotal", insurCur.multiply(yemExrate));
    }

    /**
     * Uses the same A/B/C rule as yem_fee with the other-charge mark and rate, writing
     * yem_othercur and yem_othercutotal. An empty mark leaves both untouched.
     */
    private void yem_other() {
        //其他标识
        String yemOthermarknames = (String) this.getModel().getValue("yem_othermarknames");
        //其他费率
        BigDecimal yemOtherrate = (BigDecimal) this.getModel().getValue("yem_otherrate");
        //毛重
        BigDecimal yemGrossweight = (BigDecimal) this.getModel().getValue("yem_grossweight");
        //汇率
        BigDecimal yemExrate = (BigDecimal) this.getModel().getValue("yem_exrate");
        //物料明细
        DynamicObjectCollection yemMaterialentry = this.getModel().getEntryEntity("yem_materialentry");
        //金额（发票）
        BigDecimal yemAmt = BigDecimal.ZERO;
        BigDecimal otherCur = BigDecimal.ZERO;
        for (DynamicObject dynamicObject : yemMaterialentry) {
            //金额（发票）
            yemAmt = yemAmt.add(dynamicObject.getBigDecimal("yem_amt"));
        }

        if (yemOthermarknames.isEmpty()) {
            return;
        }
        if (yemOthermarknames.equals("A")) {
            otherCur = yemGrossweight.multiply(yemOtherrate);
        }
        if (yemOthermarknames.equals("B")) {
            otherCur = yemAmt.multiply(yemOtherrate);
        }
        if (yemOthermarknames.equals("C")) {
            otherCur = yemOtherrate;
        }
        //其他-外币
        this.getModel().setValue("yem_othercur", otherCur);
        //其他-本位币
        this.getModel().setValue("yem_othercutotal", otherCur.multiply(yemExrate));
    }


}
