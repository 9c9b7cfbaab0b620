/*
 * After the operation's transaction, copies each bill's yem_settler onto the cas_claimcenterbill
 * whose id is stored in the bill's sourceid, then saves that claim-center bill. onPreparePropertys
 * asks for every field of the entity, so both yem_settler and sourceid are loaded on the rows this
 * method receives.
 */
package yem.wm.sm.bill.casrecbill.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

public class ClaimBillAuditOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    private static final Log logger = LogFactory.getLog(ClaimBillAuditOpPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Every field key of the bill entity is added, so that no field this plugin reads is
        // missing from the loaded data entities.
        e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] rows = e.getDataEntities();
        //另一张单
        for (DynamicObject dynamicObject : rows) {
            //由自己的单带过去
            DynamicObject yem_settler = dynamicObject.getDynamicObject("yem_settler");
            //关联ID
            String sourceId = dynamicObject.getString("sourceid");
            // sourceid must hold a decimal number, because Long.parseLong throws an exception on
            // anything else.
            QFilter id_qf = new QFilter("id", "=", Long.parseLong(sourceId));
            DynamicObject claimBill = BusinessDataServiceHelper.loadSingle("cas_claimcenterbill", new QFilter[]{id_qf});
            claimBill.set("yem_settler", yem_settler);
            // Each claim-center bill is saved in its own update call, one call per row.
            SaveServiceHelper.update(new DynamicObject[]{claimBill});
        }
    }
}
