/*
 * Blocks auditing an invoice verification bill when one of its purchase rows is flagged as a final
 * invoice and another bill of the same type that references the same contract has a billstatus
 * other than C. validate reloads each bill by primary key and entity name and hands it to check.
 * check queries for such other bills and adds a message naming the first bill found.
 */
package yem.wm.sm.bill.invoiceverification.op.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;

public class InvoiceVerificationAuditValidator extends AbstractValidator {

    @Override
    public void validate() {

        // 数据包
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 基本信息
            DynamicObject bill = dataEntity.getDataEntity();
            // Reloading by primary key and entity name gives check the stored bill with all its
            // fields, not just the ones prepared for the operation.
            bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDynamicObjectType().getName());
            this.check(dataEntity, bill);
        }
    }

    public void check(ExtendedDataEntity dataEntity, DynamicObject bill) {
        // 最终收票单是否存在未审核的发票校验单提示不允许操作
        DynamicObjectCollection yem_dt_purchase_dd_s = bill.getDynamicObjectCollection("yem_dt_purchase_dd");
        for (DynamicObject yem_dt_purchase_dd : yem_dt_purchase_dd_s) {
            // 是否取得最终收票标识
            String yem_isfinalinvoice = yem_dt_purchase_dd.getString("yem_isfinalinvoice");
            // Only rows whose flag equals "A" trigger the query; any other value, including null,
            // skips the row.
            if ("A".equals(yem_isfinalinvoice)) {
                DynamicObject yem_contractno_dd = yem_dt_purchase_dd.getDynamicObject("yem_contractno_dd");
                String yem_purchaseorder_billno = yem_contractno_dd.getString("billno");

                // The filter matches bills that have any purchase row pointing at this contract.
                // It leaves out the bill being audited, which would otherwise match itself, and
                // ignores bills whose status is C.
                QFilter qFilter = new QFilter("yem_dt_purchase_dd.yem_contractno_dd", "=", yem_contractno_dd.getString("id"));
                qFilter.and(new QFilter("id", "!=", bill.getPkValue()));
                qFilter.and(new QFilter("billstatus", "!=", "C"));
                // The lookup loads only the purchase entry fields of the same entity type, which
                // is enough to read billno.
                String selectfields = DynamicObjectUtil.getSelectfieldsFast(bill.getDynamicObjectType().getName(), new String[]{"yem_dt_purchase_dd"});
                DynamicObject[] bill_old_s = BusinessDataServiceHelper.load(bill.getDynamicObjectType().getName(), selectfields, qFilter.toArray());
                // Only the first match is named. Each flagged row runs its own query, so two
                // final-invoice rows on one contract give two messages.
                if (null != bill_old_s && bill_old_s.length > 0) {
                    DynamicObject bill_old = bill_old_s[0];
                    String bill_old_billno = bill_old.getString("billno");

                    this.addMessage(dataEntity, "最终收票的采购订单号'" + yem_purchaseorder_billno + "'存在未审批的发票校验单'" + bill_old_billno + "'，不允许审核！");
                }
            }
        }
    }

}
