/*
 * After a linked-business bill is saved, marks each sales and purchase document it references as
 * linked and points that document back at this bill. For every yem_kj_ldyw_mylt row, the
 * yem_salebill and yem_purbill references are each resolved through their yem_billid and
 * yem_billkey to the actual document. That document gets yem_islinkage set to true and yem_linked
 * set to the saved bill, and is then saved. yem_linked is the same field CBContractBillPlugin
 * reads to open the existing linked-business bill in view mode.
 */
package yem.wm.kj.trade.bill.ldyw.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

public class LinkedBusinessSaveOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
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
        // Only the save operation key writes back-links; any other key does nothing here.
        if("save".equals(e.getOperationKey())||"save".equals(e.getOperationKey())) {
            if(null!=e.getDataEntities()) {
                DynamicObject[] bills = e.getDataEntities();
                // Unlike the audit and unaudit plugins, the entities are used as handed over,
                // without reloading.
                for (DynamicObject bill : bills) {
                    black_contract(bill);
                }
            }
        }
    }
    public void black_contract(DynamicObject bill) {
        // 销售合同 采购合同 业务对《联动业务》单据是否联动 进行赋值
        DynamicObjectCollection yem_kj_ldyw_mylt_s =bill.getDynamicObjectCollection("yem_kj_ldyw_mylt");
        // Each row is handled on its own; a row may reference a sales document, a purchase
        // document, both, or neither.
        for(DynamicObject yem_kj_ldyw_mylt:yem_kj_ldyw_mylt_s) {
            DynamicObject yem_salebill = yem_kj_ldyw_mylt.getDynamicObject("yem_salebill");
            if(null != yem_salebill) {
                // Reloading the reference supplies yem_billid and yem_billkey, the id and entity
                // type of the real document loaded next.
                yem_salebill = BusinessDataServiceHelper.loadSingle(yem_salebill.getPkValue(),yem_salebill.getDynamicObjectType().getName());
                long yem_salebill_id =yem_salebill.getLong("yem_billid");
                String yem_salebill_type = yem_salebill.getString("yem_billkey");
                DynamicObject salebill = BusinessDataServiceHelper.loadSingle(yem_salebill_id,yem_salebill_type);
                salebill.set("yem_islinkage",true);
                salebill.set("yem_linked",bill);
                // Each document is saved separately, so a row with both references issues two
                // saves, and a document named in several rows is loaded and saved once per row.
                SaveServiceHelper.save(new DynamicObject[] {salebill});
            }

            DynamicObject yem_purbill = yem_kj_ldyw_mylt.getDynamicObject("yem_purbill");
            if(null != yem_purbill) {
                // Same two-step resolution as the sales side: the reference gives the id and
                // entity type of the purchase document.
                yem_purbill = BusinessDataServiceHelper.loadSingle(yem_purbill.getPkValue(),yem_purbill.getDynamicObjectType().getName());
                long yem_purbill_id =yem_purbill.getLong("yem_billid");
                String yem_purbill_type = yem_purbill.getString("yem_billkey");
                DynamicObject purbill = BusinessDataServiceHelper.loadSingle(yem_purbill_id,yem_purbill_type);
                purbill.set("yem_islinkage",true);
                purbill.set("yem_linked",bill);
                SaveServiceHelper.save(new DynamicObject[] {purbill});
            }
        }
    }
}
