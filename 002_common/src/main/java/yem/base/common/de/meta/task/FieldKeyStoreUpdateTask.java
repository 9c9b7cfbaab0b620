/*
 * Rebuilds the yem_base_fieldkeystore records for one cloud key and a comma-separated list of app
 * keys, as a scheduled task. execute reads both keys from the task parameters and calls
 * updateFieldKeyStore once per app, in list order. For each app, the entity rows come from the
 * DataDictionaryRptListPlugin report query, and each entity's field rows come from its
 * queryDataBill. One new store record is built per field row. The old records for the collected
 * entity ids are then deleted and the new records saved inside one transaction.
 */
package yem.base.common.de.meta.task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.de.meta.report.DataDictionaryRptListPlugin;
import yem.base.common.utils.YEM;

public class FieldKeyStoreUpdateTask extends AbstractTask implements Plugin {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Both values are read from the job parameter map; when either is empty the task returns
        // without touching any data.
        String bizcloudkey = (String) map.get("bizcloudkey");
        String appkeys = (String) map.get("appkeys");
        if (YEM.isEmpty(bizcloudkey) || YEM.isEmpty(appkeys)) {
            // 云标识、应用标识都不能为空
            return;
        }
        // The list is split on commas, so "app1,app2" runs two updates, app1 first.
        String[] appkeyArray = appkeys.split(",");
        for (String appkey : appkeyArray) {
            // Any error for one app is rethrown as a KDException that carries only its message,
            // which ends the loop, so apps after the failing one are not processed in this run.
            try {
                this.updateFieldKeyStore(bizcloudkey, appkey);
            } catch (Throwable e) {
                throw new KDException(e.getMessage());
            }
        }
    }

    /**
     * 字段标识库定时更新
     * @param bizcloudkey 云标识
     * @param appkey 应用标识
     */
    private void updateFieldKeyStore(String bizcloudkey, String appkey) throws Throwable {
        // creatNewList gathers every new record for the app and billIdList the id of every entity
        // read, so the delete and save below run once per app, not once per entity.
        List<DynamicObject> creatNewList = new ArrayList<>();
        List<String> billIdList = new ArrayList<>();
        DataDictionaryRptListPlugin report = new DataDictionaryRptListPlugin();
        // 查询参数
        ReportQueryParam param = new ReportQueryParam();
        FilterInfo filters = param.getFilter();
        filters.addFilterItem("yem_datefilter", "1");
        filters.addFilterItem("yem_fbizcloud", bizcloudkey);
        filters.addFilterItem("yem_fapp", appkey);
        param.setFilter(filters);
        DataSet entityList = report.query(param, null);
        // The report result is narrowed again to rows whose yem_appkey equals this app key, so
        // entities of other apps returned by the report are left out.
        entityList = entityList.where(String.format("yem_appkey = '%s'", appkey));
        DynamicObjectCollection entityCollection =
            ORM.create().toPlainDynamicObjectCollection(entityList);
        for (DynamicObject entity : entityCollection) {
            String yemEntityid = entity.getString("yem_entityid");
            String yemEntitykey = entity.getString("yem_entitykey");
            // Field rows for one entity come from queryDataBill by entity key; their column names
            // end in 2 and are copied into the store record below.
            DataSet entityFields = DataDictionaryRptListPlugin.queryDataBill(yemEntitykey);
            DynamicObjectCollection fieldsCollection =
                ORM.create().toPlainDynamicObjectCollection(entityFields);
            for (DynamicObject fields : fieldsCollection) {
                DynamicObject addNew = BusinessDataServiceHelper.newDynamicObject("yem_base_fieldkeystore");
                // The record name joins the entity key and the field number with no separator,
                // e.g. entity key yem_order and field billno give yem_orderbillno.
                addNew.set("name", yemEntitykey + fields.getString("yem_number2"));
                addNew.set("enable", "1");
                addNew.set("status", "C");
                // Cloud, app, entity, model type and isv values come from the entity row, so every
                // field record of one entity carries the same header values.
                addNew.set("yem_bizcloud", entity.getString("yem_bizcloud"));
                addNew.set("yem_bizcloudkey", entity.getString("yem_bizcloudkey"));
                addNew.set("yem_bizcloudname", entity.getString("yem_bizcloudname"));
                addNew.set("yem_appid", entity.getString("yem_appid"));
                addNew.set("yem_appkey", entity.getString("yem_appkey"));
                addNew.set("yem_appname", entity.getString("yem_appname"));
                addNew.set("yem_dbroute", entity.getString("yem_dbroute"));
                addNew.set("yem_entityid", yemEntityid);
                addNew.set("yem_entitykey", yemEntitykey);
                addNew.set("yem_entityname", entity.getString("yem_entityname"));
                addNew.set("yem_modeltype", entity.getString("yem_modeltype"));
                addNew.set("yem_isv", entity.getString("yem_isv"));
                addNew.set("yem_parentname", fields.getString("yem_parent2"));
                addNew.set("yem_entitysname", fields.getString("yem_entity2"));
                addNew.set("yem_fieldnumber", fields.getString("yem_number2"));
                addNew.set("yem_fieldnumbers", fields.getString("yem_fullnumber2"));
                addNew.set("yem_aliasname", fields.getString("yem_alias2"));
                // yem_datatype takes the alias type column while yem_fieldtype takes the data type
                // column, so the two names map crosswise.
                addNew.set("yem_datatype", fields.getString("yem_aliastype2"));
                addNew.set("yem_fieldname", fields.getString("yem_name2"));
                addNew.set("yem_fieldnames", fields.getString("yem_fullname2"));
                addNew.set("yem_fieldtype", fields.getString("yem_datatype2"));
                addNew.set("yem_basedatatype", fields.getString("yem_basedatakey2"));
                creatNewList.add(addNew);
            }
            // The entity id is recorded even when it has no field rows, so its old store records
            // are still deleted and nothing replaces them.
            billIdList.add(yemEntityid);
        }
        Log log = LogFactory.getLog(this.getClass());
        // The delete and the save run in one transaction, so if the save fails the delete is
        // rolled back and the old records for these entities are kept.
        try (TXHandle tx = TX.required()) {
            try {
                // With no entities found, nothing is deleted and the existing store records for
                // this app stay as they were.
                if (!billIdList.isEmpty()) {
                    // 删除历史数据
                    DeleteServiceHelper.delete("yem_base_fieldkeystore", new QFilter[] {new QFilter("yem_entityid", "in",
                        billIdList)});
                    // The logged count is the number of entity ids in the filter, not the number
                    // of records deleted.
                    log.info("字段标识库定时更新: 历史数据删除成功-" + billIdList.size() + "条");
                }
                if (!creatNewList.isEmpty()) {
                    OperationResult
                        operationResult = SaveServiceHelper.saveOperate("save", "yem_base_fieldkeystore", creatNewList.toArray(new DynamicObject[0]), OperateOption.create());
                    // A failed save is logged and thrown, so the transaction is rolled back.
                    if (operationResult.isSuccess()) {
                        log.info(
                            "字段标识库定时更新: 更新数据成功-云标识：" + bizcloudkey + "应用标识：" + appkey + "数据：" + creatNewList.size() + "条");
                    } else {
                        log.error("字段标识库定时更新: 更新数据失败-云标识：" + bizcloudkey + "应用标识：" + appkey + "数据：" + creatNewList.size()
                            + "条; " + "失败原因：" + operationResult.getMessage());
                        throw new KDException(operationResult.getMessage());
                    }
                }
            } catch (Throwable e) {
                // markRollback makes the handle's close roll back instead of commit; the exception
                // then goes up to execute, which wraps it.
                tx.markRollback();
                throw e;
            }
        }
    }
}
