/*
 * Plugs into the submit operation of the invoice verification bill. onPreparePropertys names the
 * entries and fields to load, so that they are present on the data entities checked during submit.
 * onAddValidators registers InvoiceVerificationSubmitValidator, which runs those checks.
 */
package yem.wm.sm.bill.invoiceverification.op;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.sdk.plugin.Plugin;

import yem.wm.sm.bill.invoiceverification.op.validate.InvoiceVerificationSubmitValidator;

/**
 * 目标操作：提交
 */
public class InvoiceVerificationSubmitOp extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Only the keys added to this list are loaded into the submitted entities. A field left
        // out here cannot be read during the operation.
        List<String> keys = e.getFieldKeys();
        keys.add("yem_dt_purchase_dd");
        //开票数量
        keys.add("yem_amountofnvoice");
        keys.add("yem_dt_purchase_fp");
        keys.add("yem_intotalamount");
        keys.add("yem_isreverse");
        keys.add("yem_purchaseorder");
        keys.add("yem_billtype");
        keys.add("yem_sourcebillid");
        //数量
        keys.add("yem_quantityofinvoice");
        //含税单价
        keys.add("yem_hgcollected");
        //累计开票
        keys.add("yem_amttax_p");
        //累计开票
        keys.add("yem_amttax_pdh");
        //本次开票
        keys.add("yem_amountofnvoice");
        //含税金额
        keys.add("yem_hgatcollected");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator is added after the base class has registered its own validators.
        super.onAddValidators(e);
        //新增提交校验器
        e.addValidator(new InvoiceVerificationSubmitValidator());
    }

}
