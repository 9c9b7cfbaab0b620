/*
 * Save operation plugin that runs the ChangeOppluginUtils save hooks for bills that
 * ChangeModelHelper.getChangeModel5XBill accepts. It also writes each bill's primary key into
 * yem_srcid on the record named by the bill's voicedata fields. Field preparation loads those
 * three fields so that endOperationTransaction can read them after the change-model end hook has
 * run.
 */
package yem.wm.wmtpl.billtpl.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.wm.base.com.change.business.ChangeModelHelper;
import yem.wm.base.com.change.op.common.ChangeOppluginUtils;

public class BillTplSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        if (ChangeModelHelper.getChangeModel5XBill(this.billEntityType.getName())) {
            ChangeOppluginUtils.xBillSaveOpOnPreparePropertys(e, this.billEntityType.getName());
        }
        // These keys are added for every bill, not only change-model ones, because the write-back
        // in endOperationTransaction runs for every bill.
        e.getFieldKeys().add("yem_voicedataid");
        e.getFieldKeys().add("yem_voicedatano");
        e.getFieldKeys().add("yem_voicedatafrom");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        if (ChangeModelHelper.getChangeModel5XBill(this.billEntityType.getName())) {
            ChangeOppluginUtils.xBillSaveOpBeginOperationTransaction(e, this);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        if (ChangeModelHelper.getChangeModel5XBill(this.billEntityType.getName())) {
            ChangeOppluginUtils.XBillSaveOpEndOperationTransaction(e, this);
        }
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            long yemVoicedataid = bill.getLong("yem_voicedataid");
            String yemVoicedatafrom = bill.getString("yem_voicedatafrom");
            // A zero id means no linked record, so the bill is skipped; yem_voicedatafrom names
            // the entity type used to load the linked record.
            if(yemVoicedataid!=0){
                DynamicObject voicedata = BusinessDataServiceHelper.loadSingle(yemVoicedataid,yemVoicedatafrom);
                if(voicedata!=null){
                    voicedata.set("yem_srcid",bill.getPkValue());
                    // Each linked record is updated on its own, one call per bill, and a record
                    // that does not load is skipped.
                    SaveServiceHelper.update(new DynamicObject[]{voicedata});
                }
            }
        }
    }
}
