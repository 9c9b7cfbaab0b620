/*
 * After a conversion rule builds target bills, recomputes each material entry's prices, amounts
 * and tax, converts them into the base currency and writes bill-level totals. afterConvert finds
 * every target bill of the rule's target type and passes each one to loadData. The header flags
 * yem_inputamount and yem_istax decide which stored entry values are kept and which are replaced
 * by the result of AmtUtil.calculate. The header totals are sums of the entry values after they
 * have been written back.
 */
package yem.wm.wmtpl.billtpl.convert;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

import yem.base.common.module.amt.model.AmountModel;
import yem.base.common.module.amt.utils.AmtUtil;
import yem.base.common.utils.BigDecimalUtils;

/**
 * @描述: 单据金额转换插件, 转换后目标单重算金额
 **/
public class BillAmountConvertPlugin extends AbstractConvertPlugIn {

    /**
     * 触发该事件时为目标单数据包更新对象
     *
     * @param e 转换后事件参数
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        // 获取规则目标单标识
        String name = this.getTgtMainType().getName();
        // 获取规则中的目标单数据包
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        // 获得转单得到的目标单数据
        ExtendedDataEntity[] findByEntityKey = targetExtDataEntitySet.FindByEntityKey(name);

        // Each target bill is recalculated on its own, and no state is carried from one bill to
        // the next.
        for (ExtendedDataEntity extendedDataEntity : findByEntityKey) {
            // 获取目标单数据
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            this.loadData(dataEntity);
        }
    }

    /**
     * 重算分录金额及表头合计
     *
     * @param dataEntity 目标单数据
     */
    private void loadData(DynamicObject dataEntity) {
        // These flags and the exchange rate are read once per bill and apply to every entry row.
        boolean inputAmt = dataEntity.getBoolean("yem_inputamount");
        boolean isTax = dataEntity.getBoolean("yem_istax");
        BigDecimal exRate = dataEntity.getBigDecimal("yem_exrate");

        DynamicObject curr = dataEntity.getDynamicObject("yem_fromcurr");
        // Price and amount precision come from the source currency, and fall back to 2 decimal
        // places when no currency is set.
        int pricePrecision = (curr == null) ? 2 : curr.getInt("priceprecision");
        int amtPrecision = (curr == null) ? 2 : curr.getInt("amtprecision");

        DynamicObject currBase = dataEntity.getDynamicObject("yem_tocurr");
        // Base-currency amounts use the target currency's amount precision, which also defaults to
        // 2.
        int amtBasePrecision = (currBase == null) ? 2 : currBase.getInt("amtprecision");

        // Totals start at zero, so a bill with no entry rows ends with all six header totals set
        // to zero.
        BigDecimal sumAmt = BigDecimal.ZERO;
        BigDecimal sumAmtBase = BigDecimal.ZERO;
        BigDecimal sumAmtTax = BigDecimal.ZERO;
        BigDecimal sumAmtTaxBase = BigDecimal.ZERO;
        BigDecimal sumAmtRate = BigDecimal.ZERO;
        BigDecimal sumAmtRateBase = BigDecimal.ZERO;

        DynamicObjectCollection materialentry = dataEntity.getDynamicObjectCollection("yem_materialentry");
        // The property set is read once so the optional yem_priceuom field can be tested without
        // failing on entry types that lack it.
        DataEntityPropertyCollection properties = materialentry.getDynamicObjectType().getProperties();
        for (DynamicObject entity : materialentry) {
            BigDecimal qty = entity.getBigDecimal("yem_qty");
            BigDecimal price = entity.getBigDecimal("yem_price");
            BigDecimal taxPrice = entity.getBigDecimal("yem_pricetax");
            BigDecimal taxRate = entity.getBigDecimal("yem_taxratevalue");
            BigDecimal amt = entity.getBigDecimal("yem_amt");
            BigDecimal taxAmt = entity.getBigDecimal("yem_amttax");
            // When the entry type has no price-unit field, a price unit of 1 is passed to the
            // calculation.
            int priceUom = properties.containsKey("yem_priceuom") ? entity.getInt("yem_priceuom") : 1;

            // The calculation receives both flags, the entry's current prices and amounts, its tax
            // rate and the precisions. The branches below choose which parts of the result are
            // stored.
            AmountModel amountModel = AmtUtil.calculate(isTax, inputAmt, qty, price, taxPrice, amt, taxAmt, null, taxRate, priceUom, pricePrecision, amtPrecision);
            // These defaults keep the stored amounts, so in the typed-amount case one of the two
            // amounts survives unchanged.
            BigDecimal newAmt = amt;
            BigDecimal newAmtTax = taxAmt;
            BigDecimal newAmtRate = BigDecimal.ZERO;
            // When amounts were typed in, only one of the amount fields is taken from the result
            // and the other keeps the typed amount. Both prices are recomputed from the amount.
            if (inputAmt) {
                if (isTax) {
                    newAmt = amountModel.getAmt();
                } else {
                    newAmtTax = amountModel.getTaxAmt();
                }
                entity.set("yem_price", amountModel.getPrice());
                entity.set("yem_pricetax", amountModel.getTaxPrice());
            } else {
                // When prices were entered, the price that matches the tax mode keeps its entered
                // value. The other price and both amounts come from the result.
                if (isTax) {
                    entity.set("yem_price", amountModel.getPrice());
                } else {
                    entity.set("yem_pricetax", amountModel.getTaxPrice());
                }
                newAmt = amountModel.getAmt();
                newAmtTax = amountModel.getTaxAmt();
            }
            // The tax amount is taken from the result in both branches.
            newAmtRate = amountModel.getTax();

            // The entry values are stored before the base conversion, so the base amounts and
            // totals are derived from exactly what the row holds.
            entity.set("yem_amt", newAmt);
            entity.set("yem_amttax", newAmtTax);
            entity.set("yem_taxrateamt", newAmtRate);

            // Each amount is multiplied by the bill's exchange rate at the base amount precision.
            // For example, 100.00 at rate 6.5 gives 650.00.
            BigDecimal amtBase = BigDecimalUtils.multiply(newAmt, exRate, amtBasePrecision);
            BigDecimal newAmtTaxBase = BigDecimalUtils.multiply(newAmtTax, exRate, amtBasePrecision);
            BigDecimal newAmtRateBase = BigDecimalUtils.multiply(newAmtRate, exRate, amtBasePrecision);

            entity.set("yem_amtbase", amtBase);
            entity.set("yem_amttaxbase", newAmtTaxBase);
            entity.set("yem_taxrateamtbase", newAmtRateBase);

            // Totals add up the already-rounded entry values. The base total is therefore the sum
            // of the row base amounts, not the header amount times the rate.
            sumAmt = sumAmt.add(newAmt);
            sumAmtBase = sumAmtBase.add(amtBase);
            sumAmtTax = sumAmtTax.add(newAmtTax);
            sumAmtTaxBase = sumAmtTaxBase.add(newAmtTaxBase);
            sumAmtRate = sumAmtRate.add(newAmtRate);
            sumAmtRateBase = sumAmtRateBase.add(newAmtRateBase);
        }
        dataEntity.set("yem_amount", sumAmt);
        dataEntity.set("yem_amountbase", sumAmtBase);
        dataEntity.set("yem_amounttax", sumAmtTax);
        dataEntity.set("yem_amounttaxbase", sumAmtTaxBase);
        dataEntity.set("yem_taxrateamount", sumAmtRate);
        dataEntity.set("yem_taxrateamountbase", sumAmtRateBase);
    }
}
