/*
 * Checks and books customer credit around submit and unsubmit of the test bill. onPreparePropertys
 * adds the customer, currency, amount and other fields to the loaded set. On submit,
 * beforeExecuteOperationTransaction compares each bill's amount with the remaining limit from
 * CreditapplyforUtils.quireRemainLiness and records consumption through
 * CreditapplyforUtils.consumes. On unsubmit it passes the same amount to
 * CreditapplyforUtils.releases.
 */
package yem.wm.cr.trade.common.bill.op;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;

import yem.wm.cr.service.common.utils.CreditapplyforUtils;

//客商授信测试单提交、撤销插件
public class TestkeshangsxOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("yem_billtype");
        fieldKeys.add("yem_customer");
        fieldKeys.add("yem_supplier");
        fieldKeys.add("yem_ywamount");
        fieldKeys.add("yem_ywcurrency");
        fieldKeys.add("yem_bizdate");
        fieldKeys.add("billno");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();

        // Both branches also require getDataEntities() to be non-null. Any operation key other
        // than submit or unsubmit does nothing here.
        final String operationKey = e.getOperationKey();
        // 提交
        if ("submit".equals(operationKey) && e.getDataEntities() != null) {

            for (DynamicObject bill : bills) {
                bill.getDynamicObject("org");
                DynamicObject yem_customer = bill.getDynamicObject("yem_customer");
                DynamicObject yem_ywcurrency = bill.getDynamicObject("yem_ywcurrency");
                BigDecimal yem_ywamount = bill.getBigDecimal("yem_ywamount");

                // 检查剩余可占用额度
                BigDecimal bigDecimal = CreditapplyforUtils.quireRemainLiness("A", yem_customer, yem_ywcurrency);

                // 提交时大于剩余可占用额度则抛出异常
                if (yem_ywamount.compareTo(bigDecimal) > 0){
                    // Only a compareTo result above zero throws, and compareTo ignores scale. An
                    // amount of 100.00 against a remaining 100 passes, while 100.01 throws. The
                    // exception ends the loop, so later bills in the batch are neither checked nor
                    // consumed.
                    throw new KDBizException("剩余可占用额度:" + bigDecimal + ",额度不足！");
                }else {
                    //客户授信消耗
                    CreditapplyforUtils.consumes(bill,"A",yem_customer,yem_ywcurrency,yem_ywamount);

                }
            }
        }

        // 撤销
        if ("unsubmit".equals(operationKey) && e.getDataEntities() != null) {
            for (DynamicObject bill : bills) {
                DynamicObject yem_customer = bill.getDynamicObject("yem_customer");
                DynamicObject yem_ywcurrency = bill.getDynamicObject("yem_ywcurrency");
                BigDecimal yem_ywamount = bill.getBigDecimal("yem_ywamount");
                bill.getDynamicObject("org");

                //客商授信释放
                CreditapplyforUtils.releases(bill,yem_customer,null,yem_ywamount,yem_ywcurrency);
            }
        }

    }
}
