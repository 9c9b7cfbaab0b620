/*
 * Static helpers for form line calculations: piece counts, line weight, box volume, tax refund
 * amounts, and currency precisions. Each calculator reads its inputs from a DynamicObject by the
 * field keys the caller passes in, and returns null (or a map of nulls) when an input is empty
 * instead of computing a partial result. precision loads the currency record so callers can get
 * the amount precision that calculateTaxrefund takes as an argument.
 */
package yem.wm.fw.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.YEM;

/**
 * 计算公用
 * 
 *
 */
public class CalculationToolUtil {

    /**
     * 根据数量和每件数量计算件数（向上取整）
     * 
     * @param ent
     * @param qty
     * @param pieceqty
     * @return 件数
     */
    public static BigDecimal handleBoxPieceCalculation(DynamicObject ent, String qty,
            String pieceqty) {
        BigDecimal boxgoodsqty = ent.getBigDecimal(qty);
        BigDecimal boxpieceqty = ent.getBigDecimal(pieceqty);
        // A zero per-piece quantity is rejected here so the divide below cannot throw
        // ArithmeticException.
        if (!YEM.isEmpty(boxgoodsqty) && !YEM.isEmpty(boxpieceqty)
                && boxpieceqty.compareTo(BigDecimal.ZERO) != 0) {
            // The quotient is rounded up to whole pieces: 25 per 12 gives 2.08, which becomes 3.
            return boxgoodsqty.divide(boxpieceqty, 0, RoundingMode.UP);
        }
        return null;
    }

    /**
     * 计算一行的总重量
     * 
     * @param ent
     * @param qtyKey
     *            数量键
     * @param weightKey
     *            重量键
     * @return
     */
    public static BigDecimal handleBoxWeightSumCalculation(DynamicObject ent, String qtyKey,
            String weightKey) {
        BigDecimal boxgoodsqty = ent.getBigDecimal(qtyKey);
        BigDecimal weight = ent.getBigDecimal(weightKey);
        // The product keeps the combined scale of both inputs; no rounding is applied.
        if (!YEM.isEmpty(boxgoodsqty) && !YEM.isEmpty(weight)) {
            return boxgoodsqty.multiply(weight);
        }
        return null;
    }

    /**
     * 计算箱总体积
     * 
     * @param ent
     * @param map
     *            {"qty","long","weide","high","lenghtunitid","material"}
     * @return {"vol":"","volm3":"","totalvolm3":""}
     */
    public static Map<String, BigDecimal> handleBoxVolumeCalculation(DynamicObject ent,
            Map<String, String> map, DynamicObject munit) {
        Map<String, BigDecimal> result = new HashMap<>();
        BigDecimal boxgoodsqty = ent.getBigDecimal(map.get("qty"));
        // 拿长
        String longKey = map != null ? map.get("long") : null;
        BigDecimal boxlong = longKey != null ? ent.getBigDecimal(longKey) : null;
        // 拿宽
        String wideKey = map != null ? map.get("weide") : null;
        BigDecimal boxwide = wideKey != null ? ent.getBigDecimal(wideKey) : null;
        // 拿高
        String highKey = map != null ? map.get("high") : null;
        BigDecimal boxhigh = highKey != null ? ent.getBigDecimal(highKey) : null;

        // 拿长度单位，用于换算
        DynamicObject yemBoxlenghtunitid =
                ent.getDynamicObject(map.get("lenghtunitid"));
        DynamicObject yemBoxgoodsid = ent.getDynamicObject(map.get("material"));

        // The rate converts the line's length unit for its material to munit, and it scales each
        // side length before the cubic-metre volume is built.
        BigDecimal rate = YEM.getUnitRate(yemBoxgoodsid, yemBoxlenghtunitid, munit);

        // If the rate is zero, or any of quantity, length, width or height is empty, all three
        // keys are still present in the result but hold null, so callers can read them without
        // checking for a missing key.
        if (rate.compareTo(BigDecimal.ZERO) == 0 || YEM.isEmpty(boxgoodsqty) || YEM.isEmpty(boxlong)
                || YEM.isEmpty(boxwide) || YEM.isEmpty(boxhigh)) {
            result.put("vol", null);
            result.put("volm3", null);
            result.put("totalvolm3", null);
            return result;
        }
        BigDecimal longm = boxlong.multiply(rate);
        BigDecimal widem = boxwide.multiply(rate);
        BigDecimal highm = boxhigh.multiply(rate);
        // 箱单件体积（原长度单位）
        BigDecimal boxgoodsvol = boxlong.multiply(boxwide).multiply(boxhigh);
        // 箱单件体积m3
        BigDecimal boxsinglevol = longm.multiply(widem).multiply(highm);
        result.put("vol", boxgoodsvol);
        result.put("volm3", boxsinglevol);
        // Total volume is the single-box volume times the quantity: 0.06 with quantity 10 gives
        // 0.6.
        result.put("totalvolm3", boxsinglevol.multiply(boxgoodsqty));
        return result;
    }

    /**
     * 根据币别,获取金额和单价的精度
     * 
     * @param id
     *            币别id
     * @return {"amtprecision":"","priceprecision":""}
     */
    public static Map<String, Integer> precision(Long id) {

        // Null or zero ids return null, not an empty map, so callers must check for null before
        // reading either precision.
        if (id == null || id == 0) {
            return null;
        }
        // The currency is looked up by primary key in bd_currency, and both precision fields are
        // read from that one record.
        DynamicObject cur = BusinessDataServiceHelper.loadSingle("bd_currency",
                new QFilter[] {new QFilter("id", "=", id) });
        Map<String, Integer> map = new HashMap<>();
        map.put("amtprecision", cur.getInt("amtprecision"));
        map.put("priceprecision", cur.getInt("priceprecision"));
        return map;
    }

    /**
     * 退税金额计算方法
     * 
     * @param ent
     * @param purchamtax
     *            采购含税金额
     * @param taxrefundrate
     *            退税率
     * @param vatrate
     *            增值税率
     * @param amtprecision
     *            金额精度
     * @param priceprecision
     *            单价精度
     * @return
     */
    public static BigDecimal calculateTaxrefund(DynamicObject ent, String purchamtax,
            String taxrefundrate, String vatrate, int amtprecision, int priceprecision) {
        BigDecimal tax = ent.getBigDecimal(purchamtax);
        BigDecimal taxre = ent.getBigDecimal(taxrefundrate);
        BigDecimal vatrat = ent.getBigDecimal(vatrate);
        if (YEM.isEmpty(tax) || YEM.isEmpty(taxre) || YEM.isEmpty(vatrat)) {
            return null;
        }
        // Rates are stored as percentages, so 13 becomes 0.13, kept at 10 decimal places.
        taxre = taxre.divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP);
        // The divisor is one plus the VAT rate, so a 13 VAT rate gives 1.13.
        vatrat = BigDecimal.ONE.add(vatrat.divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_UP));
        // Refund is amount × refund rate ÷ (1 + VAT rate), rounded half-up only at the end: 113 ×
        // 0.13 = 14.69, divided by 1.13 gives 13, which becomes 13.00 at amtprecision 2.
        return tax.multiply(taxre).divide(vatrat, 10, RoundingMode.HALF_UP).setScale(amtprecision,
                RoundingMode.HALF_UP);

    }
}
