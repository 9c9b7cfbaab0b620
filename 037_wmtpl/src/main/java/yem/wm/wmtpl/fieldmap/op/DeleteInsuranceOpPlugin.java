/*
 * Runs before each operated bill's transaction and deletes the base-data record linked to that
 * bill through yem_billkey and yem_billid. The entity to delete from is the target of the
 * yem_bd_fieldmap whose source is the bill's own entity. Unlike the create flow, there is no
 * redirect to an original bill.
 */
package yem.wm.wmtpl.fieldmap.op;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * @description  : 删除
 */
public class DeleteInsuranceOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        //源数据包
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            String name = dataEntity.getDataEntityType().getName();
            dataEntity = BusinessDataServiceHelper.loadSingleFromCache(dataEntity.getLong("id"), name);
            //读取字段映射
            DynamicObject fieldmap = BusinessDataServiceHelper.loadSingle("yem_bd_fieldmap","id,yem_targetentity",new QFilter[]{new QFilter("yem_sourceentity.number",QCP.equals,name)});
            // If this bill type has no field map, nothing is deleted.
            if (fieldmap!=null){
                List<QFilter> qFilters = new ArrayList<>();
                qFilters.add(new QFilter("yem_billkey",QCP.equals,name));
                qFilters.add(new QFilter("yem_billid",QCP.equals,dataEntity.getLong("id")));
                DeleteServiceHelper.delete(fieldmap.getDynamicObject("yem_targetentity").getString("number"),qFilters.toArray(new QFilter[0]));
            }
        }
    }

}
