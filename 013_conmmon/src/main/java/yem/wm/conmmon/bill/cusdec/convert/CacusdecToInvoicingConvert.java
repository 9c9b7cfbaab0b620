/*
 * Runs after a document conversion and fills the local-currency fields on every row of each
 * converted bill's "yem_invoicing_entry" collection. For each row the steps run in a fixed order:
 * the tax-inclusive total first, then tax from that total, then the untaxed amount from both, then
 * the two unit prices. Each step reads fields that earlier steps wrote on the same row, so
 * reordering the calls would read stale or empty values. The header of the target bill supplies
 * the exchange rate and the fee totals shared by all its rows.
 */
package yem.wm.conmmon.bill.cusdec.convert;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

// 报关单到发票转换
public class CacusdecToInvoicingConvert extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {

        super.afterConvert(e);
        // 获取目标单据标识
        String targetName = getTgtMainType().getName();
        // 获取源单单据标识
        getSrcMainType().getName();
        // 转单结果集
        ExtendedDataEntity[] findByEntityKey = e.getTargetExtDataEntitySet().FindByEntityKey(targetName);
        // Each entry here is one converted target bill, found by the target main type's name. Its
        // header values are passed along with every one of its rows.
        for (ExtendedDataEntity extendedDataEntity : findByEntityKey) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection yemInvoicingEntry = dataEntity.getDynamicObjectCollection("yem_invoicing_entry");
            for (DynamicObject invoicingEntry : yemInvoicingEntry) {
                // 按金额分摊法计算折合人民币：[价税合计]=发票[金额]×报关单[汇率]-行分配计算的费用、保险、其它杂费
                yem_totalamountloc(invoicingEntry,dataEntity);
                // 折合人民币：[税额]=折合人民币[价税合计]/(1+[税率])×[税率]
                yem_taxamountloc(invoicingEntry);
                // 折合人民币(不含税) [金额loc]= 折合人民币[价税合计]- 折合人民币[税额]
                yem_amountnotaxloc(invoicingEntry);
                // 折合人民币：[单价loc]=折合人民币[价税合计]/[数量]
                yem_priceloc(invoicingEntry);
                // [不含税单价loc]=折合人民币[金额]/[数量]
                yem_pricenotaxloc(invoicingEntry);
                
            }
        }

    }
    
	/**
     * 折合人民币：[单价loc]=折合人民币[价税合计]/[数量]
     *
     * @param dynamicObject
     */
    private void yem_priceloc(DynamicObject dynamicObject) {
        BigDecimal amount = dynamicObject.getBigDecimal("yem_totalamountloc");
        BigDecimal yem_qty1 = dynamicObject.getBigDecimal("yem_qty1");
        
        // A quantity of zero or less sets the price to zero instead of dividing. For example, a
        // total of 100.00 and a quantity of 3 gives 33.33.
        if(yem_qty1.compareTo(BigDecimal.ZERO) > 0) {
        	dynamicObject.set("yem_priceloc", amount.divide(yem_qty1,2,RoundingMode.HALF_UP));
        }else {
        	dynamicObject.set("yem_priceloc", BigDecimal.ZERO);
        }
    }
    
    /**
     * [价税合计loc]=发票[金额]×报关单[汇率]-行分配计算的费用、保险、其它杂费
     * 按商品总金额按比例分配杂费
     * @param dynamicObject
     */
    private void yem_totalamountloc(DynamicObject dynamicObject,DynamicObject cacusdec) {
    	BigDecimal amt = dynamicObject.getBigDecimal("yem_totalamount");
        BigDecimal yem_rate = cacusdec.getBigDecimal("yem_rate");
        BigDecimal yem_feecurrtotal = cacusdec.getBigDecimal("yem_feecurrtotal");
        BigDecimal yem_insurcurtotal = cacusdec.getBigDecimal("yem_insurcurtotal");
        BigDecimal yem_othercutotal = cacusdec.getBigDecimal("yem_othercutotal");
        BigDecimal yem_amount = cacusdec.getBigDecimal("yem_totalamount_s");
        // Freight, insurance and other fee totals are summed as they stand on the header; the rate
        // is not applied to them.
        BigDecimal RMBamt = yem_feecurrtotal.add(yem_insurcurtotal).add(yem_othercutotal);
        BigDecimal divide = BigDecimal.ZERO;
        // The row's share is its amount divided by the header total, rounded to 2 places. If the
        // header total is zero or less, the share stays zero and no fee is deducted. For example,
        // a row of 300, a header total of 1000, fees of 50 and a rate of 7 give a share of 0.30
        // and a result of 2100 - 15 = 2085.
        if(yem_amount.compareTo(BigDecimal.ZERO) > 0) {
        	divide = amt.divide(yem_amount,2,RoundingMode.HALF_UP);
        }
        BigDecimal multiplied = RMBamt.multiply(divide);
        // The result is not rounded, so its scale comes from the multiplications.
        dynamicObject.set("yem_totalamountloc", amt.multiply(yem_rate).subtract(multiplied));
    }

    /**
     * 折合人民币(不含税) [金额loc]= 折合人民币[价税合计]-折合人民币[税额]
     * @param dynamicObject
     */
    private void yem_amountnotaxloc(DynamicObject dynamicObject) {
    	BigDecimal totalamountloc = dynamicObject.getBigDecimal("yem_totalamountloc");
        BigDecimal taxamountloc = dynamicObject.getBigDecimal("yem_taxamountloc");
        
        // A total of zero or less sets the untaxed amount to zero. It is not computed as total
        // minus tax in that case.
        if(totalamountloc.compareTo(BigDecimal.ZERO) > 0) {
        	// 价税合计-税额
        	dynamicObject.set("yem_amountnotaxloc",totalamountloc.subtract(taxamountloc));
        }else {
        	dynamicObject.set("yem_amountnotaxloc",BigDecimal.ZERO);
        }
        
        
    }
    
    /**
     * 折合人民币：[税额]=折合人民币[价税合计]/(1+[税率])×[税率]
     * @param dynamicObject
     */
    private void yem_taxamountloc(DynamicObject dynamicObject) {
        BigDecimal totalamountloc = dynamicObject.getBigDecimal("yem_totalamountloc");
        BigDecimal yem_e_taxrate = dynamicObject.getBigDecimal("yem_e_taxrate");
        
        // The division is rounded to 2 places before multiplying. For example, a total of 113 and
        // a rate of 0.13 give 113 / 1.13 = 100.00, so the tax is 13. A rate of zero or less sets
        // the tax to zero.
        if(yem_e_taxrate.compareTo(BigDecimal.ZERO) > 0) {
        	// 先除后乘
        	BigDecimal amountnotax = totalamountloc.divide(yem_e_taxrate.add(new BigDecimal(1)),2,RoundingMode.HALF_UP);
        	
        	dynamicObject.set("yem_taxamountloc", amountnotax.multiply(yem_e_taxrate));
        }else {
        	dynamicObject.set("yem_taxamountloc", BigDecimal.ZERO);
        }
    }
    
    /**
     * [不含税单价loc]=折合人民币[金额]/[数量]
     * @param dynamicObject
     */
    private void yem_pricenotaxloc(DynamicObject dynamicObject) {
    	BigDecimal amountnotax = dynamicObject.getBigDecimal("yem_amountnotaxloc");
        BigDecimal yem_qty1 = dynamicObject.getBigDecimal("yem_qty1");
        
        // A quantity of zero or less gives a zero untaxed price instead of a division by zero.
        if(yem_qty1.compareTo(BigDecimal.ZERO) > 0) {
        	dynamicObject.set("yem_price_notaxloc", amountnotax.divide(yem_qty1,2,RoundingMode.HALF_UP));
        }else {
        	dynamicObject.set("yem_price_notaxloc", BigDecimal.ZERO);
        }
        
    }
    
}
