/*
 * Derives a line's price, tax-inclusive price, amount, tax-inclusive amount and tax from whichever
 * value the user entered, using a tax rate given in percent. The calculate methods work on an
 * AmountModel: they read its inputs and pick one of four branches, by whether an amount or a price
 * was entered and whether it includes tax. They then write the results back.
 * calculateAndSetEntryValue reads the inputs from an entry row, runs calculate, and pushes only
 * the derived values into the form model at that row.
 */
package yem.base.common.module.amt.utils;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

import yem.base.common.module.amt.model.AmountModel;
import yem.base.common.utils.BigDecimalUtils;

public class AmtUtil {
    public AmtUtil() {
    }

    /**
     * Wraps the arguments in a new AmountModel, fills it in place and returns it; the tax argument
     * is replaced, since tax is always derived.
     */
    public static AmountModel calculate(boolean isTax, boolean inputAmt, BigDecimal qty, BigDecimal price, BigDecimal taxPrice, BigDecimal amt, BigDecimal taxAmt, BigDecimal tax, BigDecimal taxRate, int priceUom, int pricePrecision, int amtPrecision) {
        AmountModel amountModel = new AmountModel(isTax, inputAmt, qty, price, taxPrice, amt, taxAmt, tax, taxRate, priceUom, pricePrecision, amtPrecision);
        calculate(amountModel);
        return amountModel;
    }

    public static void calculate(AmountModel amountModel) {
        boolean isTax = amountModel.isTax();
        boolean inputAmt = amountModel.isInputAmt();
        BigDecimal qty = amountModel.getQty();
        BigDecimal price = amountModel.getPrice();
        BigDecimal taxPrice = amountModel.getTaxPrice();
        BigDecimal amt = amountModel.getAmt();
        BigDecimal taxAmt = amountModel.getTaxAmt();
        BigDecimal taxRate = amountModel.getTaxRate();
        int pricePrecision = amountModel.getPricePrecision();
        int amtPrecision = amountModel.getAmtPrecision();
        int priceUom = amountModel.getPriceUom();
        // A price unit of 0 is treated as 1, so amounts are never divided by zero units.
        if (priceUom == 0) {
            priceUom = 1;
        }

        // realRate is 1 + taxRate/100 kept at 10 decimals; a 13 percent rate gives 1.13.
        BigDecimal realRate = BigDecimalUtils.div(taxRate, BigDecimalUtils.one_handred, 10).add(BigDecimal.ONE);
        BigDecimal tax;
        // In every branch tax is taxAmt minus amt, so amt + tax equals taxAmt exactly; amounts
        // computed here round to amtPrecision and prices keep 10 decimals.
        if (inputAmt) {
            if (isTax) {
                // Tax-inclusive amount entered: with taxAmt 226, qty 2, priceUom 1 and rate 13,
                // amt is 200, tax 26, taxPrice 113 and price 100; price comes from taxAmt, not
                // from the rounded amt.
                amt = BigDecimalUtils.div(taxAmt, realRate, amtPrecision);
                tax = taxAmt.subtract(amt);
                taxPrice = BigDecimalUtils.multiply(BigDecimalUtils.div(taxAmt, qty, 10), Integer.valueOf(priceUom), 10);
                price = BigDecimalUtils.multiply(BigDecimalUtils.div(BigDecimalUtils.div(taxAmt, realRate, 10), qty, 10), Integer.valueOf(priceUom), 10);
            } else {
                // Net amount entered: taxAmt is amt times realRate rounded to amtPrecision, while
                // taxPrice uses the unrounded product.
                taxAmt = BigDecimalUtils.multiply(amt, realRate, amtPrecision);
                tax = taxAmt.subtract(amt);
                price = BigDecimalUtils.multiply(BigDecimalUtils.div(amt, qty, 10), Integer.valueOf(priceUom), 10);
                taxPrice = BigDecimalUtils.multiply(BigDecimalUtils.div(amt.multiply(realRate), qty, 10), Integer.valueOf(priceUom), 10);
            }
        } else if (isTax) {
            // Tax-inclusive price entered: with taxPrice 113, qty 2 and rate 13 this gives price
            // 100, taxAmt 226, amt 200 and tax 26.
            price = BigDecimalUtils.div(taxPrice, realRate, 10);
            // The price covers priceUom units, so the line amount is qty * price / priceUom; this
            // branch rounds to amtPrecision, like the amount branch.
            taxAmt = BigDecimalUtils.div(qty.multiply(taxPrice), Integer.valueOf(priceUom), amtPrecision);
            amt = BigDecimalUtils.div(taxAmt, realRate, amtPrecision);
            tax = taxAmt.subtract(amt);
        } else {
            // Net price entered: amt is qty * price / priceUom, so qty 3, price 50 and priceUom 10
            // give 15, and taxAmt is then amt grossed up by realRate.
            taxPrice = BigDecimalUtils.multiply(price, realRate, 10);
            amt = BigDecimalUtils.div(qty.multiply(price), Integer.valueOf(priceUom), amtPrecision);
            taxAmt = BigDecimalUtils.multiply(amt, realRate, amtPrecision);
            tax = taxAmt.subtract(amt);
        }

        amountModel.setPrice(price);
        amountModel.setTaxPrice(taxPrice);
        amountModel.setAmt(amt);
        amountModel.setTaxAmt(taxAmt);
        amountModel.setTax(tax);
    }

    public static void calculateAndSetEntryValue(boolean isTax, boolean inputAmt, String qtyKey, String priceKey, String taxPriceKey, String price_uomKey, String taxRateKey, String amtKey, String taxAmtKey, String taxKey, int pricePrecision, int amtPrecision, DynamicObject entity, IFormView view, int rowIndex) {
        IDataModel model = view.getModel();
        DataEntityPropertyCollection properties = entity.getDynamicObjectType().getProperties();
        BigDecimal qty = entity.getBigDecimal(qtyKey);
        BigDecimal price = entity.getBigDecimal(priceKey);
        BigDecimal taxPrice = entity.getBigDecimal(taxPriceKey);
        BigDecimal taxRate = entity.getBigDecimal(taxRateKey);
        BigDecimal amt = entity.getBigDecimal(amtKey);
        BigDecimal taxAmt = entity.getBigDecimal(taxAmtKey);
        // A form without the price-unit field is computed with priceUom 1.
        int priceUom = properties.containsKey(price_uomKey) ? entity.getInt(price_uomKey) : 1;
        AmountModel amountModel = calculate(isTax, inputAmt, qty, price, taxPrice, amt, taxAmt, null, taxRate, priceUom, pricePrecision, amtPrecision);
        // The value the user entered is never written back: an entered taxAmt yields amt, an
        // entered amt yields taxAmt, and both cases refresh both prices and tax.
        if (inputAmt) {
            if (isTax) {
                model.setValue(amtKey, amountModel.getAmt(), rowIndex);
            } else {
                model.setValue(taxAmtKey, amountModel.getTaxAmt(), rowIndex);
            }

            model.setValue(priceKey, amountModel.getPrice(), rowIndex);
            model.setValue(taxPriceKey, amountModel.getTaxPrice(), rowIndex);
            model.setValue(taxKey, amountModel.getTax(), rowIndex);
        } else {
            // For price input the other price, both amounts and tax are written.
            if (isTax) {
                model.setValue(priceKey, amountModel.getPrice(), rowIndex);
            } else {
                model.setValue(taxPriceKey, amountModel.getTaxPrice(), rowIndex);
            }

            model.setValue(amtKey, amountModel.getAmt(), rowIndex);
            model.setValue(taxAmtKey, amountModel.getTaxAmt(), rowIndex);
            model.setValue(taxKey, amountModel.getTax(), rowIndex);
        }

    }
}
