/*
 * After an operation completes, each processed document is reloaded. Its display type is then
 * copied onto every yem_webofficemodel2 template record whose yem_bill points to the same bill as
 * the document, and those templates are saved. Templates are loaded with only id and
 * yem_displaytype, so the update touches just that field.
 */
package yem.wm.cn.weboffice.weboffice2.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 审核后将显示方式同步到对应的模板单据
 */
public class WebOfficeAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            //从缓存中重新加载完整的单据数据
            dataEntity = BusinessDataServiceHelper.loadSingleFromCache(dataEntity.getLong(
                            "id"), dataEntity.getDataEntityType().getName());
            //按关联单据查找模板单据
            QFilter qFilter = new QFilter("yem_bill", "=", dataEntity.getDynamicObject(
                    "yem_bill").getString("id"));
            List<DynamicObject> saveList = new ArrayList<>();
            // Several templates may share one bill, so every match is updated.
            DynamicObject[] modelBill = BusinessDataServiceHelper.load("yem_webofficemodel2",
                    "id,yem_displaytype",
                    qFilter.toArray());
            for (DynamicObject bill : modelBill) {
                bill.set("yem_displaytype", dataEntity.getString(
                        "yem_displaytype"));
                saveList.add(bill);
            }
            // When no template matches, the save call is skipped.
            if (saveList.size() > 0) {
                SaveServiceHelper.save(saveList.toArray(new DynamicObject[]{}));
            }
        }
    }
}
