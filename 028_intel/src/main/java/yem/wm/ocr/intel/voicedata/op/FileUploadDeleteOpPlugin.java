/*
 * Deletes the voice-data rows that point back to each record processed by this operation. For each
 * entity, endOperationTransaction uses its primary key to delete the matching rows from
 * yem_ocr_voicedata.
 */
package yem.wm.ocr.intel.voicedata.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.sdk.plugin.Plugin;

public class FileUploadDeleteOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 单据认领字段集合
        e.getFieldKeys();
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            Object pkValue = dataEntity.getPkValue();
            // The two filters are combined, so a row is deleted only if its yem_srcid equals this
            // entity's key and its yem_src is "B". Rows with any other source value are kept even
            // when yem_srcid matches.
            QFilter qFilter = new QFilter("yem_srcid", "=", pkValue);
            QFilter qFilter2 = new QFilter("yem_src", "=", "B");
            DeleteServiceHelper.delete("yem_ocr_voicedata", new QFilter[] {qFilter, qFilter2});
        }
    }
}
