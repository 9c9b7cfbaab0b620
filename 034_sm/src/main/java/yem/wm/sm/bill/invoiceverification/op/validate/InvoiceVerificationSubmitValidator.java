/*
 * Checks invoice verification bills on submit. For each bill, validate adds up the invoice amounts
 * of the yem_dt_purchase_dd rows and the inbound totals of the yem_dt_purchase_fp rows, then
 * compares the two sums unless yem_isreverse is set. check_hc takes the bill and its data entity
 * as arguments and handles bills whose type number is yem_invoice_verifi_hc. It loads the source
 * bill named by yem_sourcebillid and works out, per key, how much quantity, tax amount and invoice
 * amount remain on the source. It then adds a message for each current row whose absolute value
 * exceeds the matching remaining figure.
 */
package yem.wm.sm.bill.invoiceverification.op.validate;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.BigDecimalUtils;

public class InvoiceVerificationSubmitValidator extends AbstractValidator {


    /**
     * Sums are built per bill from zero. For example, rows of 100.00 and 50.5 give 150.50 through
     * BigDecimalUtils.add with 10 as its third argument.
     */
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity data : dataEntities) {
            //数据包
            DynamicObject dataEntity = data.getDataEntity();
            //发票校验总价
            BigDecimal yem_amountofnvoice_s = BigDecimal.ZERO;
            DynamicObjectCollection yem_dt_purchase_dd_s = dataEntity.getDynamicObjectCollection("yem_dt_purchase_dd");
            for (DynamicObject yem_dt_purchase_dd : yem_dt_purchase_dd_s) {
                BigDecimal yem_amountofnvoice = yem_dt_purchase_dd.getBigDecimal("yem_amountofnvoice");
                yem_amountofnvoice_s = BigDecimalUtils.add(yem_amountofnvoice_s, yem_amountofnvoice, 10);
            }

            //发票校入库总价
            BigDecimal yem_intotalamount_s = BigDecimal.ZERO;
            DynamicObjectCollection yem_dt_purchase_fp_s = dataEntity.getDynamicObjectCollection("yem_dt_purchase_fp");
            for (DynamicObject yem_dt_purchase_fp : yem_dt_purchase_fp_s) {
                BigDecimal yem_intotalamount = yem_dt_purchase_fp.getBigDecimal("yem_intotalamount");
                yem_intotalamount_s = BigDecimalUtils.add(yem_intotalamount_s, yem_intotalamount, 10);
            }

            // 金额不一致时暂不拦截
            if (yem_amountofnvoice_s.compareTo(yem_intotalamount_s) != 0 && !dataEntity.getBoolean("yem_isreverse")) {
            }
        }
    }

    /**
     * Runs only for the bill type numbered yem_invoice_verifi_hc with a positive yem_sourcebillid.
     * It compares each current row against figures taken from the source bill.
     */
    public void check_hc(ExtendedDataEntity data, DynamicObject dataEntity) {
        // 单据类型
        DynamicObject yem_billtype = dataEntity.getDynamicObject("yem_billtype");
        // A missing bill type becomes "", so the type test fails and nothing is checked.
        String yem_billtype_number = yem_billtype == null ? "" : yem_billtype.getString("number");
        if ("yem_invoice_verifi_hc".equals(yem_billtype_number)) {
            long yem_sourcebillid = dataEntity.getLong("yem_sourcebillid");
            if (yem_sourcebillid > 0) {
                Map<Long, BigDecimal> yem_quantityofinvoice_map = new HashMap<>();
                Map<Long, BigDecimal> yem_amttax_p_map = new HashMap<>();
                Map<Long, BigDecimal> yem_amountofnvoice_map = new HashMap<>();
                DynamicObject dataEntity_src = BusinessDataServiceHelper.loadSingle(yem_sourcebillid, "yem_invoice_verification");
                DynamicObjectCollection yem_dt_purchase_dd_src_s = dataEntity_src.getDynamicObjectCollection("yem_dt_purchase_dd");
                for (DynamicObject yem_dt_purchase_dd_src : yem_dt_purchase_dd_src_s) {
                    DynamicObject yem_contractno_dd = yem_dt_purchase_dd_src.getDynamicObject("yem_contractno_dd");
                    // Source rows without a contract are keyed under 0. When two source rows share
                    // a key, the later put replaces the earlier one, so only the last row per key
                    // is kept.
                    long yem_contractno_dd_id = yem_contractno_dd == null ? 0L : yem_contractno_dd.getLong("id");

                    BigDecimal yem_quantityofinvoice = yem_dt_purchase_dd_src.getBigDecimal("yem_quantityofinvoice");
                    BigDecimal yem_hgcollected = yem_dt_purchase_dd_src.getBigDecimal("yem_hgcollected");
                    // Each map holds source value minus amount already collected. For example, 10
                    // invoiced with 4 collected leaves 6.
                    yem_quantityofinvoice_map.put(yem_contractno_dd_id, BigDecimalUtils.sub(yem_quantityofinvoice, yem_hgcollected, 10));

                    BigDecimal yem_amttax_p = yem_dt_purchase_dd_src.getBigDecimal("yem_amttax_p");
                    BigDecimal yem_amttax_pdh = yem_dt_purchase_dd_src.getBigDecimal("yem_amttax_pdh");
                    yem_amttax_p_map.put(yem_contractno_dd_id, BigDecimalUtils.sub(yem_amttax_p, yem_amttax_pdh, 10));

                    BigDecimal yem_amountofnvoice = yem_dt_purchase_dd_src.getBigDecimal("yem_amountofnvoice");
                    BigDecimal yem_hgatcollected = yem_dt_purchase_dd_src.getBigDecimal("yem_hgatcollected");
                    yem_amountofnvoice_map.put(yem_contractno_dd_id, BigDecimalUtils.sub(yem_amountofnvoice, yem_hgatcollected, 10));
                }
                DynamicObjectCollection yem_dt_purchase_dd_s = dataEntity.getDynamicObjectCollection("yem_dt_purchase_dd");
                for (DynamicObject yem_dt_purchase_dd : yem_dt_purchase_dd_s) {
                    DynamicObject yem_purchaseorder = yem_dt_purchase_dd.getDynamicObject("yem_purchaseorder");
                    // The lookup key is the row's purchase order id, or 0 when the order is empty,
                    // while the maps are keyed by the source rows' contract ids.
                    long yem_purchaseorder_id = yem_purchaseorder == null ? 0L : yem_purchaseorder.getLong("id");
                    String yem_purchaseorder_number = yem_purchaseorder == null ? "" : yem_purchaseorder.getString("billno");
                    // abs lets negative offset values compare as magnitudes. For example, a
                    // quantity of -7 against a remaining 6 gives 7 > 6, and a message is added.
                    BigDecimal yem_quantityofinvoice = yem_dt_purchase_dd.getBigDecimal("yem_quantityofinvoice").abs();
                    BigDecimal yem_amttax_p = yem_dt_purchase_dd.getBigDecimal("yem_amttax_p").abs();
                    BigDecimal yem_amountofnvoice = yem_dt_purchase_dd.getBigDecimal("yem_amountofnvoice").abs();

                    BigDecimal yem_quantityofinvoice_src = BigDecimalUtils.toBigDecimal(yem_quantityofinvoice_map.get(yem_purchaseorder_id));
                    BigDecimal yem_amttax_p_src = BigDecimalUtils.toBigDecimal(yem_amttax_p_map.get(yem_purchaseorder_id));
                    BigDecimal yem_amountofnvoice_src = BigDecimalUtils.toBigDecimal(yem_amountofnvoice_map.get(yem_purchaseorder_id));

                    // The three checks are independent, so one row can add up to three messages.
                    if (yem_quantityofinvoice.compareTo(yem_quantityofinvoice_src) > 0) {
                        this.addMessage(data, "订单【" + yem_purchaseorder_number + "】红冲数量大于原单数量不允许提交！");
                    }
                    if (yem_amttax_p.compareTo(yem_amttax_p_src) > 0) {
                        this.addMessage(data, "订单【" + yem_purchaseorder_number + "】红冲金额大于原单税额不允许提交！");
                    }
                    if (yem_amountofnvoice.compareTo(yem_amountofnvoice_src) > 0) {
                        this.addMessage(data, "订单【" + yem_purchaseorder_number + "】红冲税额大于原单金额不允许提交！");
                    }
                }
            }
        }
    }
}
