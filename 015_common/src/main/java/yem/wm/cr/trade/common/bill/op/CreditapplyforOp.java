/*
 * Adds a check to the submit operation that blocks a credit application whose first trader row has
 * the same trader and trader kind as an existing yem_cr_creditapplyfor bill in status B or C. For
 * each bill in the batch it reads that row and loads matching ids through
 * BusinessDataServiceHelper. It attaches a message to the bill whenever at least one match is
 * found.
 */
package yem.wm.cr.trade.common.bill.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CreditapplyforOp extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator is registered only when the operation key is submit, so other operations
        // on this bill get no duplicate check.
        final String key = (String) operateMeta.get("key");
        if ("submit".equals(key)) {
            e.addValidator(new AbstractValidator() {
                @Override
                public void validate() {
                    for (final ExtendedDataEntity extendedData : getDataEntities()) {
                        DynamicObject dataEntity = extendedData.getDataEntity();
                        DynamicObjectCollection yem_cr_caf_traderinfor = dataEntity.getDynamicObjectCollection("yem_cr_caf_traderinfor");
                        // Only row 0 of the trader entry is read, so the entry needs at least one
                        // row with a trader set, or get(0) or getPkValue() fails.
                        DynamicObject yem_tradername_n = yem_cr_caf_traderinfor.get(0).getDynamicObject("yem_tradername_n");
                        String yem_cusorsupn_n = yem_cr_caf_traderinfor.get(0).getString("yem_cusorsupn_n");
                        // Trader id and trader kind must both match, and status C or B is grouped
                        // as one OR filter. A stored bill in any other status does not count, and
                        // only ids are loaded because only the count matters.
                        DynamicObject[] load = BusinessDataServiceHelper.load("yem_cr_creditapplyfor"
                                , "id"
                                , new QFilter[]{new QFilter("yem_cr_caf_traderinfor.yem_tradername_n.id", "=", yem_tradername_n.getPkValue())
                                        .and("yem_cr_caf_traderinfor.yem_cusorsupn_n", "=", yem_cusorsupn_n)
                                        .and(new QFilter("billstatus", "=", "C").or("billstatus", "=", "B"))});
                        if (load.length > 0){
                            addMessage(extendedData, String.format("客商为%s的授信申请单已存在，请务重复维护！", yem_tradername_n.getString("name")));
                        }
                    }

                }
            });
        }
    }
}
