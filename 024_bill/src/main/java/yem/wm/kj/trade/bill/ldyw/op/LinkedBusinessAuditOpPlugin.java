/*
 * On audit, appends one transaction row to the bill referenced in xgl_internalpricing and saves
 * that bill. Each audited entity is first reloaded in full. Then black_xgl_internalpricing copies
 * in the creation time, yem_particulars, bill number and id, and the number and id of the
 * yem_ldyw_ysht reference. When the first yem_kj_ldyw_mylt row points at a yem_bd_contractinfor
 * record, it also copies the sales order's number and total quantity. The row keeps this bill's id
 * in xgl_ldywddid, which LinkedBusinessUnAuditOpPlugin matches to remove the row again.
 */
package yem.wm.kj.trade.bill.ldyw.op;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

public class LinkedBusinessAuditOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    /**
     * The preparation and validator hooks add nothing beyond the base behaviour.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        if("audit".equals(e.getOperationKey())) {
            if(null!=e.getDataEntities()) {
                DynamicObject[] bills = e.getDataEntities();
                for (DynamicObject bill : bills) {
                    // Reloading by primary key and entity type gives a full copy of the bill, so
                    // every field read below is present.
                    bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDynamicObjectType().getName());
                    black_xgl_internalpricing(bill);
                }
            }
        }
    }

    public void black_xgl_internalpricing(DynamicObject bill) {
        // A bill without this reference adds no row and saves nothing.
        DynamicObject xgl_internalpricing =  bill.getDynamicObject("xgl_internalpricing");
        if(null!=xgl_internalpricing) {
            // The referenced bill is reloaded so its entry is complete before the new row is
            // appended; each audit appends exactly one row.
            xgl_internalpricing = BusinessDataServiceHelper.loadSingle(xgl_internalpricing.getPkValue(),xgl_internalpricing.getDynamicObjectType().getName());
            DynamicObjectCollection xgl_transactionentry_s =
                    xgl_internalpricing.getDynamicObjectCollection("xgl_transactionentry");

            DynamicObject xgl_transactionentry=xgl_transactionentry_s.addNew();
            xgl_transactionentry.set("xgl_date",bill.get("createtime"));

            DynamicObjectCollection yem_kj_ldyw_mylt_s =bill.getDynamicObjectCollection("yem_kj_ldyw_mylt");
            // Only the first row is consulted, and only when its yem_salebilltype is
            // yem_bd_contractinfor; in any other case the sales-order and quantity columns stay
            // unset.
            if(null != yem_kj_ldyw_mylt_s&&yem_kj_ldyw_mylt_s.size()>0) {
                DynamicObject yem_kj_ldyw_mylt = yem_kj_ldyw_mylt_s.get(0);
                String yem_salebilltype = yem_kj_ldyw_mylt.getString("yem_salebilltype");
                if(null !=yem_salebilltype && "yem_bd_contractinfor".equals(yem_salebilltype)) {
                    DynamicObject yem_salebill = yem_kj_ldyw_mylt.getDynamicObject("yem_salebill");
                    if(null != yem_salebill) {
                        // The yem_salebill record is reloaded for its yem_billid and yem_billkey,
                        // the id and entity type of the actual sales order loaded next.
                        yem_salebill = BusinessDataServiceHelper.loadSingle(yem_salebill.getPkValue(),yem_salebill.getDynamicObjectType().getName());
                        long yem_salebill_id =yem_salebill.getLong("yem_billid");
                        String yem_salebill_type = yem_salebill.getString("yem_billkey");
                        DynamicObject sale_order = BusinessDataServiceHelper.loadSingle(yem_salebill_id,yem_salebill_type);

                        xgl_transactionentry.set("xgl_salesorder",sale_order.get("billno"));

                        // Sums yem_qty over every material row of the order: rows of 3 and 5 give
                        // 8, and no rows give zero.
                        BigDecimal qty_s =BigDecimal.ZERO;
                        DynamicObjectCollection yem_materialentry_s =sale_order.getDynamicObjectCollection("yem_materialentry");
                        for(DynamicObject yem_materialentry:yem_materialentry_s) {
                            qty_s=qty_s.add(yem_materialentry.getBigDecimal("yem_qty"));
                        }
                        xgl_transactionentry.set("xgl_qty1",qty_s);
                    }
                }
            }

            xgl_transactionentry.set("xgl_traderoute",bill.get("yem_particulars"));
            xgl_transactionentry.set("xgl_ldywdd",bill.get("billno"));

            DynamicObject yem_ldyw_ysht =  bill.getDynamicObject("yem_ldyw_ysht");
            // Contract number and id are filled only when yem_ldyw_ysht is set.
            if(null!=yem_ldyw_ysht) {
                xgl_transactionentry.set("xgl_ldywht",yem_ldyw_ysht.get("billno"));
                xgl_transactionentry.set("xgl_ldywhtid",yem_ldyw_ysht.getLong("id"));
            }
            // This id is the key LinkedBusinessUnAuditOpPlugin compares to find and delete the
            // row.
            xgl_transactionentry.set("xgl_ldywddid",bill.getLong("id"));
            // The referenced bill is saved once, after every column of the new row is filled.
            SaveServiceHelper.save(new DynamicObject[] {xgl_internalpricing});
        }
    }

}
