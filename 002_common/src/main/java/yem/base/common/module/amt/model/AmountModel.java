/*
 * Holds the inputs and results of one amount calculation. The inputs are fixed at construction:
 * whether entry includes tax, whether the amount or the unit price was typed, the quantity, the
 * tax rate in percent, the price unit and the two precisions. The price, tax-inclusive price,
 * amount, tax-inclusive total and tax are then set by the code that computes them. No calculation
 * is done here; the object only carries values between the code that fills it and the code that
 * reads the results.
 */
package yem.base.common.module.amt.model;

import java.math.BigDecimal;

/**
 * 金额计算模型：计算的输入(数量、单价、税率、精度等)与结果(单价、金额、税额)
 */
public class AmountModel {

    /**
     * 是否含税录入
     */
    private final boolean isTax;

    /**
     * 是否录入金额(否则录入单价)
     */
    private final boolean inputAmt;

    /**
     * 数量
     */
    private final BigDecimal qty;

    /**
     * 单价
     */
    private BigDecimal price;

    /**
     * 含税单价
     */
    private BigDecimal taxPrice;

    /**
     * 金额
     */
    private BigDecimal amt;

    /**
     * 价税合计
     */
    private BigDecimal taxAmt;

    /**
     * 税额
     */
    private BigDecimal tax;

    /**
     * 税率(%)
     */
    private final BigDecimal taxRate;

    /**
     * 价格单位(单价对应的数量)
     */
    private final int priceUom;

    /**
     * 单价精度
     */
    private final int pricePrecision;

    /**
     * 金额精度
     */
    private final int amtPrecision;

    /**
     * Values are stored as given, with no null check, scaling or rounding, so the precisions here
     * are not applied until a calculation uses them.
     */
    public AmountModel(boolean isTax, boolean inputAmt, BigDecimal qty, BigDecimal price, BigDecimal taxPrice,
            BigDecimal amt, BigDecimal taxAmt, BigDecimal tax, BigDecimal taxRate, int priceUom, int pricePrecision,
            int amtPrecision) {
        this.isTax = isTax;
        this.inputAmt = inputAmt;
        this.qty = qty;
        this.price = price;
        this.taxPrice = taxPrice;
        this.amt = amt;
        this.taxAmt = taxAmt;
        this.tax = tax;
        this.taxRate = taxRate;
        this.priceUom = priceUom;
        this.pricePrecision = pricePrecision;
        this.amtPrecision = amtPrecision;
    }

    public boolean isTax() {
        return isTax;
    }

    public boolean isInputAmt() {
        return inputAmt;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public BigDecimal getPrice() {
        return price;
    }

    /**
     * Only the five result fields have setters; every input field is final and cannot change after
     * construction.
     */
    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getTaxPrice() {
        return taxPrice;
    }

    public void setTaxPrice(BigDecimal taxPrice) {
        this.taxPrice = taxPrice;
    }

    public BigDecimal getAmt() {
        return amt;
    }

    public void setAmt(BigDecimal amt) {
        this.amt = amt;
    }

    public BigDecimal getTaxAmt() {
        return taxAmt;
    }

    public void setTaxAmt(BigDecimal taxAmt) {
        this.taxAmt = taxAmt;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public BigDecimal getTaxRate() {
        return taxRate;
    }

    public int getPriceUom() {
        return priceUom;
    }

    public int getPricePrecision() {
        return pricePrecision;
    }

    public int getAmtPrecision() {
        return amtPrecision;
    }
}
