/*
 * Removes component records linked to business data after it is deleted. onPreparePropertys adds
 * the id and the yem_billcompconfig reference to the fields loaded, so both can be read in
 * afterExecuteOperationTransaction. That method passes the referenced configuration to
 * ComponentUtil.getCompKeys and, for each form number returned, deletes the rows whose
 * yem_parentid equals the deleted entity's id as text.
 */
package yem.wm.base.com.component.op;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import yem.base.common.utils.YEM;
import yem.wm.base.com.component.utils.ComponentUtil;

/**
 * @Description: 删除 通用基础资料 数据操作事件
 */
public class CompBillDelOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * 加载字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Without these two keys the data entities handed to the after-transaction event would not
        // carry the id or the configuration reference.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("id");
        fieldKeys.add("yem_billcompconfig");
    }

    /**
     * beforeExecuteOperationTransaction  操作事务前扩展事件接口
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
    }

    /**
     * afterExecuteOperationTransaction  操作事务后扩展事件接口
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // 操作数据
        DynamicObject[] entities = e.getDataEntities();
        // This runs after the delete transaction, so the parent rows are already gone when their
        // component rows are removed.
        for (DynamicObject entity : entities) {
            // 删除时需要平台录入部件配置信息时，删除部件中与父级业务对象关联的数据
            String parentId = String.valueOf(entity.getLong("id"));
            // 获取单据关联的部件配置
            DynamicObject template = entity.getDynamicObject("yem_billcompconfig");
            // 获取部件编码
            List<String> compKeys = ComponentUtil.getCompKeys(template);
            // A null configuration yields an empty list and no deletes. Parent id 123 with
            // component keys a and b gives two deletes, each filtered on yem_parentid = "123".
            for (String compKey:compKeys){
                // 删除所有关联的部件
                if (YEM.isNotEmpty(parentId)){
                    QFilter filter = new QFilter("yem_parentid","=",parentId);
                    DeleteServiceHelper.delete(compKey,filter.toArray());
                }
            }
        }
    }
}
