/*
 * On un-audit of an invoice verification bill, removes the yem_dt_purchase bill created from it,
 * but only when that bill is still in status "A". For each bill, endOperationTransaction reloads
 * the full record and passes it to delete_pursett. delete_pursett checks yem_iscreatesettpur and
 * scans the purchase rows for one with both flags equal to "A". Only when both tests hold does it
 * look up the downstream bill by yem_sourcebillid and delete it.
 */
package yem.wm.sm.bill.invoiceverification.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.DynamicObjectUtil;

/**
 * 目标操作：反审核
 */
public class InvoiceVerificationUnAuditOp extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // No field keys are added here, so the entities given to the transaction hooks may lack
        // the flags and entries read below.
        super.onPreparePropertys(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject bill : dataEntities) {
            // The bill is reloaded by primary key and entity name to get every field and entry,
            // including yem_iscreatesettpur and the yem_dt_purchase_dd rows.
            bill = BusinessDataServiceHelper.loadSingle(
                    bill.getPkValue(), bill.getDynamicObjectType().getName());
            delete_pursett(bill);
        }
    }

    /**
     * 删除由本单生成的暂存下游单据
     *
     * @param bill 发票核销单
     */
    public void delete_pursett(DynamicObject bill) {
        //是否生成付款单
        boolean iscreate = false;
        //2-生成采购预付款单
        boolean yem_iscreatesettpur = bill.getBoolean("yem_iscreatesettpur");
        DynamicObjectCollection yem_dt_purchase_dd_src_s =
                bill.getDynamicObjectCollection("yem_dt_purchase_dd");
        // iscreate becomes true once any row matches and stays true. The loop does not stop early,
        // so later rows cannot reset it.
        for (DynamicObject yem_dt_purchase_dd_src : yem_dt_purchase_dd_src_s) {
            //发票是否最终
            String yem_isfinalinvoice = yem_dt_purchase_dd_src.getString("yem_isfinalinvoice");
            //结算是否最终
            String yem_isfinalsett = yem_dt_purchase_dd_src.getString("yem_isfinalsett");
            // Example: a row with yem_isfinalinvoice "A" and yem_isfinalsett "B" leaves iscreate
            // unchanged, while "A" and "A" sets it.
            if ("A".equals(yem_isfinalinvoice) && "A".equals(yem_isfinalsett)) {
                iscreate = true;
            }
        }
        //已生成且存在发票、结算均为最终的行
        if (yem_iscreatesettpur && iscreate) {
            // The select list for yem_dt_purchase is built with its yem_dt_purchase_dd entry
            // named, for the load below.
            String selectfields = DynamicObjectUtil.getSelectfieldsFast("yem_dt_purchase",
                    new String[]{"yem_dt_purchase_dd"});
            //获取下游单据
            DynamicObject[] yem_dt_purchase_s = BusinessDataServiceHelper.
                    load("yem_dt_purchase", selectfields,
                            new QFilter("yem_sourcebillid", "=",
                                    bill.getPkValue()).toArray());
            // Only the first returned bill is checked and possibly deleted. Any further bills with
            // the same yem_sourcebillid are left as they are.
            if (null != yem_dt_purchase_s && yem_dt_purchase_s.length > 0) {
                DynamicObject yem_dt_purchase = yem_dt_purchase_s[0];
                String billstatus = yem_dt_purchase.getString("billstatus");
                //仅删除暂存的单据
                if ("A".equals(billstatus)) {
                    QFilter qFilter = new QFilter("id", "=", yem_dt_purchase.getPkValue());
                    // The delete filters on the downstream bill's own id, so only that one bill is
                    // removed.
                    DeleteServiceHelper.delete("yem_dt_purchase",
                            new QFilter[]{qFilter});
                }
            }
        }
    }
}
