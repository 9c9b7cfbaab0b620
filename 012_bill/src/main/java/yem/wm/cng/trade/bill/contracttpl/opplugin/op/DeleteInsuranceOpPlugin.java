/*
 * Before a bill's delete transaction runs, removes the records generated from it. For each bill it
 * looks up the yem_bd_fieldmap entries whose source entity number matches the bill's entity name.
 * For each mapped target entity it deletes the rows whose yem_billkey equals that name and whose
 * yem_billid equals the bill's id.
 */
package yem.wm.cng.trade.bill.contracttpl.opplugin.op;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * <p>Description:删除下推单据
 *
 */
public class DeleteInsuranceOpPlugin extends AbstractOperationServicePlugIn {

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// 获取所有主数据行
        for (DynamicObject dataEntity : e.getDataEntities()) {
        	String name = dataEntity.getDataEntityType().getName();
        	dataEntity = BusinessDataServiceHelper.loadSingleFromCache(dataEntity.getLong("id"), name);
			//查询字段映射信息
			DynamicObject[] fieldmaps = BusinessDataServiceHelper.load("yem_bd_fieldmap", "id,yem_targetentity", new QFilter[]{
					new QFilter("yem_sourceentity.number","=",name)
			});
			// A source entity can map to several targets, and each target is cleaned separately. A
			// target with no matching rows deletes nothing.
			for (DynamicObject fieldmap : fieldmaps) {
				List<QFilter> qFilters = new ArrayList<>();
				qFilters.add(new QFilter("yem_billkey","=",name));
				qFilters.add(new QFilter("yem_billid","=",dataEntity.getLong("id")));
				DeleteServiceHelper.delete(fieldmap.getDynamicObject("yem_targetentity").getString("number"),qFilters.toArray(new QFilter[0]));
			}
        }
	}

}
