/*
 * Writes entry ids from submitted declarations into merge log records that share the declaration's
 * bill number. The field list is widened so that the entry seq and id are loaded. After the
 * operation, the matching logs are loaded in a single query. Each log row's after-merge seq is
 * matched to the declaration entry with the same seq, and that entry's id is copied into the row.
 * All loaded logs are then saved together.
 */
package yem.wm.cd.common.bill.declaredocx.op;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;

/**
 * 按分录序号将报关单商品分录id回写到合并日志的合并后分录id
 */
public class DeclarationSubmitUpdateMergeLogOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Without these fields the entities given to the later step would not carry the bill
        // number or the entry seq and id that the matching relies on.
        e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("yem_cd_decmaterial.seq");
        e.getFieldKeys().add("yem_cd_decmaterial.id");
        super.onPreparePropertys(e);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // The LinkedHashSet removes repeated bill numbers before they go into the query filter.
        Set<String> update = new LinkedHashSet<>();
        for (DynamicObject dataEntity : dataEntities) {
            String billno = dataEntity.getString("billno");
            update.add(billno);
        }
        // If two submitted bills share a bill number, toMap throws an IllegalStateException.
        Map<String, DynamicObject> originBill = Arrays.stream(dataEntities).collect(Collectors.toMap(obj -> obj.getString("billno"), obj -> obj));
        String selectfields = DynamicObjectUtil.getSelectfields("yem_cd_mergelog", false);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, "yem_cd_mergelog", "yem_bgspgxb_spdzb", false);
        // Logs are linked to declarations only through equal bill numbers.
        DynamicObject[] load = BusinessDataServiceHelper.load("yem_cd_mergelog", selectfields, new QFilter[]{new QFilter("billno", "in", update)});
        Map<String, DynamicObject> logBill = Arrays.stream(load).collect(Collectors.toMap(obj -> obj.getString("billno"), obj -> obj));
        for (Map.Entry<String, DynamicObject> entry : originBill.entrySet()) {
            String key = entry.getKey();
            DynamicObject originUpdate = entry.getValue();
            // A declaration with no log of the same bill number is skipped.
            if (logBill.containsKey(key)) {
                DynamicObject logUpdate = logBill.get(key);
                DynamicObjectCollection logCollection = logUpdate.getDynamicObjectCollection("yem_bgspgxb_spdzb");
                DynamicObjectCollection updateCollection = originUpdate.getDynamicObjectCollection("yem_cd_decmaterial");
                // Keys are seq values as strings. For example, a log row whose yem_after_seq is
                // "3" takes the id of the entry with seq 3. Entries with the same seq would make
                // toMap throw.
                Map<String, DynamicObject> seqWithUpdate = updateCollection.stream().collect(Collectors.toMap(obj -> obj.getString("seq"), obj -> obj));
                for (DynamicObject d : logCollection) {
                    String seq = d.getString("yem_after_seq");
                    // A log row with no matching seq keeps its previous yem_after_id.
                    if (seqWithUpdate.containsKey(seq)) {
                        DynamicObject updateD = seqWithUpdate.get(seq);
                        long id = updateD.getLong("id");
                        d.set("yem_after_id", id);
                    }
                }
            }

        }
        // Every loaded log is saved, including rows whose ids did not change.
        SaveServiceHelper.save(load);


    }
}
