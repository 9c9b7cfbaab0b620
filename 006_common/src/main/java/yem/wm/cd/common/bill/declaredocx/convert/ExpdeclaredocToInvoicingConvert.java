package yem.wm.cd.common.bill.declaredocx.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

/**
 * ExpdeclaredocToInvoicingConvert
 * <p>
 * 出口申报单下推开票申请转换插件
 * 1、按申报金额占总金额的比例分摊费用，计算本位币总金额
 */
public class ExpdeclaredocToInvoicingConvert extends AbstractConvertPlugIn {

    // 1、按申报金额占比分摊费用，计算本位币总金额
    // 2、单价=本位币总金额/数量
    // 3、税额=本位币总金额/(税率+1)*税率
    // 4、不含税金额=本位币总金额-税额
    // 5、不含税单价=不含税金额/数量
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        // 获取目标单据标识
        String targetName = this.getTgtMainType().getName();
        // 获取来源单据标识
        String sourceName = this.getSrcMainType().getName();

        // 获取转换结果
        ExtendedDataEntity[] findByEntityKey = e.getTargetExtDataEntitySet().FindByEntityKey(targetName);

        // Each converted invoicing bill is handled on its own; header values such as the exchange
        // rate and fee totals come from that same bill.
        for (ExtendedDataEntity extendedDataEntity : findByEntityKey) {
            DynamicObject model = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryEntities = model.getDynamicObjectCollection("yem_materialentry");

            // The five steps run in this order because each reads fields set by the earlier ones:
            // price and tax read yem_totalamountloc, the no-tax amount reads the tax, and the
            // no-tax price reads the no-tax amount.
            for (DynamicObject entryEntity : entryEntities) {
                // 按申报金额占比分摊费用，计算本位币总金额
                yem_totalamountloc(entryEntity, model);
                // 单价=总金额本位币/数量
                yem_priceloc(entryEntity);
                // 税额=总金额本位币/(税率+1)*税率
                yem_taxamountloc(entryEntity);
                // 不含税金额=总金额本位币-税额
                yem_amountnotaxloc(entryEntity);
                // 不含税单价=不含税金额/数量
                yem_pricenotaxloc(entryEntity);
            }
        }

    }

    /**
     * 单价=本位币总金额/数量
     */
    private void yem_priceloc(DynamicObject entryEntity) {
        // 单价 yem_priceloc
        // 本位币总金额 yem_totalamountloc
        // 数量 yem_qtynotaxloc

        // 获取本位币总金额
        BigDecimal yem_totalamountloc = entryEntity.getBigDecimal("yem_totalamountloc");
        // 获取数量
        BigDecimal yem_qtynotaxloc = entryEntity.getBigDecimal("yem_qtynotaxloc");
        // 判断数量大于0
        if (yem_qtynotaxloc.compareTo(BigDecimal.ZERO) > 0) {
            // 存在商品条目数量大于0才相除，防止抛出异常
            entryEntity.set("yem_priceloc", yem_totalamountloc.divide(yem_qtynotaxloc, 2, RoundingMode.HALF_UP));
        } else {
            // A zero or negative quantity gives a price of zero instead of a division error.
            entryEntity.set("yem_priceloc", BigDecimal.ZERO);
        }
    }

    /**
     * 税额=本位币总金额/(税率+1)*税率
     */
    private void yem_taxamountloc(DynamicObject entryEntity) {
        // 税额 yem_taxamountloc
        // 本位币总金额 yem_totalamountloc
        // 征税率 yem_etaxrate

        // 获取本位币总金额
        BigDecimal yem_totalamountloc = entryEntity.getBigDecimal("yem_totalamountloc");
        // 获取征税率
        BigDecimal yem_etaxrate = entryEntity.getBigDecimal("yem_etaxrate");

        // 判断征税率大于0
        if (yem_etaxrate.compareTo(BigDecimal.ZERO) > 0) {
            // 征税率大于0时才计算税额
            entryEntity.set("yem_taxamountloc", yem_totalamountloc.divide((yem_etaxrate.add(new BigDecimal("1"))), 2, RoundingMode.HALF_UP)
                    .multiply(yem_etaxrate));
        } else {
            // With a tax rate of zero or less the tax is zero, so the no-tax amount equals the
            // total amount.
            entryEntity.set("yem_taxamountloc", BigDecimal.ZERO);
        }
    }

    /**
     * 不含税金额=本位币总金额-税额
     */
    private void yem_amountnotaxloc(DynamicObject entryEntity) {
        // 不含税金额 yem_amountnotaxloc
        // 本位币总金额 yem_totalamountloc
        // 税额 yem_taxamountloc

        // 获取本位币总金额
        BigDecimal yem_totalamountloc = entryEntity.getBigDecimal("yem_totalamountloc");
        // 获取税额
        BigDecimal yem_taxamountloc = entryEntity.getBigDecimal("yem_taxamountloc");
        // 判断本位币总金额大于0
        if (yem_totalamountloc.compareTo(BigDecimal.ZERO) > 0){
            // The tax is rounded to two places before it is multiplied by the rate, so this
            // difference can be off by a few cents. For example, 113 at rate 0.13 gives 113/1.13 =
            // 100.00, tax 13.0000, no-tax amount 100.0000.
            entryEntity.set("yem_amountnotaxloc", yem_totalamountloc.subtract(yem_taxamountloc));
        } else {
            // A total of zero or less gives a no-tax amount of zero, even if a tax was set.
            entryEntity.set("yem_amountnotaxloc", BigDecimal.ZERO);
        }
    }

    /**
     * 不含税单价=不含税金额/数量
     */
    private void yem_pricenotaxloc(DynamicObject entryEntity) {
        // 不含税单价 yem_pricenotaxloc
        // 不含税金额 yem_amountnotaxloc
        // 数量 yem_qtynotaxloc

        // 获取不含税金额
        BigDecimal yem_amountnotaxloc = entryEntity.getBigDecimal("yem_amountnotaxloc");
        // 获取数量
        BigDecimal yem_qtynotaxloc = entryEntity.getBigDecimal("yem_qtynotaxloc");
        // 判断数量大于0
        if (yem_qtynotaxloc.compareTo(BigDecimal.ZERO) > 0) {
            // This reads the no-tax amount set in the previous step; a quantity of zero or less
            // gives zero.
            entryEntity.set("yem_pricenotaxloc", yem_amountnotaxloc.divide(yem_qtynotaxloc, 2, RoundingMode.HALF_UP));
        } else {
            entryEntity.set("yem_pricenotaxloc", BigDecimal.ZERO);
        }
    }

    /**
     * 本位币总金额 = 申报金额 × 汇率 - 费用合计 × (申报金额 / 总金额)
     */
    private void yem_totalamountloc(DynamicObject entryEntity, DynamicObject model) {
        // 总金额 yem_amount
        // 本位币总金额 yem_totalamountloc
        // 折本位汇率 yem_exrate
        // 应付代理费 yem_feecurrtotal
        // 保险费 yem_insurcurtotal
        // 其他费用 yem_othercutotal
        // 申报单价 yem_amt

        // 获取申报单价
        BigDecimal amt = entryEntity.getBigDecimal("yem_amt");
        // 获取折本位币汇率
        BigDecimal exrate = model.getBigDecimal("yem_exrate");
        // 获取应付代理费
        BigDecimal feecurrtotal = model.getBigDecimal("yem_feecurrtotal");
        // 获取保险费
        BigDecimal insurcurtotal = model.getBigDecimal("yem_insurcurtotal");
        // 获取其他费用
        BigDecimal othercutotal = model.getBigDecimal("yem_othercutotal");
        // 获取总金额
        BigDecimal amount = model.getBigDecimal("yem_amount");

        // The three fee totals are added without the exchange rate, while yem_amt is converted by
        // yem_exrate below.
        BigDecimal RMBamt = feecurrtotal.add(insurcurtotal).add(othercutotal);

        // 判断总金额大于0
        BigDecimal divide = BigDecimal.ZERO;
        // The fee share is rounded to two places only after it is applied. For example, amt 300
        // of amount 900 with fees of 100 takes 33.33 off. With an amount of zero or less, no fee
        // is shared out.
        if (amount.compareTo(BigDecimal.ZERO) > 0) {
            // 前三个的加和 * 申报单价 / 总金额
            divide = RMBamt.multiply(amt).divide(amount, 2, RoundingMode.HALF_UP);
        }
        // 前三个的加和 * 比例
        // 折本位币汇率 * 申报单价 - 以上加和的结果
        entryEntity.set("yem_totalamountloc", amt.multiply(exrate).subtract(divide));

    }
}
