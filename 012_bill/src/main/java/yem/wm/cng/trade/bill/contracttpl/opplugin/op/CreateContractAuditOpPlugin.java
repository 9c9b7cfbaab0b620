/*
 * At the end of an operation's transaction, copies each bill into a yem_bd_contractinfor archive
 * record keyed by the bill's entity name and id, creating the record when none exists. The copy
 * follows the yem_bd_fieldmap record whose source entity is the bill's type and whose target is
 * the archive. Each mapping row takes either a bill header field by key or the result of a formula
 * evaluated over the bill, and writes it to the named archive header field. The archive is saved
 * through the save operation, and a failed save throws with the operation's message. Without a
 * field map nothing is created or saved.
 */
package yem.wm.cng.trade.bill.contracttpl.opplugin.op;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;

public class CreateContractAuditOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();

        for (DynamicObject dataEntity : dataEntities) {
            String name = dataEntity.getDataEntityType().getName();
            // 按主键重新加载完整单据数据
            dataEntity = BusinessDataServiceHelper.loadSingleFromCache(dataEntity.getLong("id"), name);
            this.createDataBase(dataEntity, name);
        }
    }

    public void createDataBase(DynamicObject dataEntity, String name) {
        //通过字段映射生成档案
        List<QFilter> qFilters = new ArrayList<>();
        // Matching on bill key and bill id gives one archive per bill, so running this again
        // updates the same record.
        qFilters.add(new QFilter("yem_billkey", "=", name));
        qFilters.add(new QFilter("yem_billid", "=", dataEntity.getLong("id")));
        String selectfields = DynamicObjectUtil.getSelectfields("yem_bd_contractinfor", false);
        DynamicObject baseData = BusinessDataServiceHelper.loadSingle("yem_bd_contractinfor", selectfields, qFilters.toArray(new QFilter[0]));
        if(baseData == null){
            baseData = BusinessDataServiceHelper.newDynamicObject("yem_bd_contractinfor");
            baseData.set("yem_billkey", name);
            baseData.set("yem_billid", dataEntity.getLong("id"));
        }


        // The filter list is reused, so it is cleared first and the archive filters do not
        // restrict the field-map query.
        qFilters.clear();
        qFilters.add(new QFilter("yem_sourceentity.number","=",name));
        qFilters.add(new QFilter("yem_targetentity.number","=","yem_bd_contractinfor"));
        String selectfield = DynamicObjectUtil.getSelectfields("yem_bd_fieldmap", false);
        // Entry columns are added to the selection so the mapping rows are loaded with the map.
        selectfield = DynamicObjectUtil.getEntrySelectfields(selectfield, "yem_bd_fieldmap", "yem_fieldcontrast_e", false);
        DynamicObject fieldmap = BusinessDataServiceHelper.loadSingle("yem_bd_fieldmap", selectfield, qFilters.toArray(new QFilter[0]));
        if(fieldmap != null){
            DynamicObjectCollection fieldcontrastEntry = fieldmap.getDynamicObjectCollection("yem_fieldcontrast_e");
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(name);
            for (DynamicObject entry : fieldcontrastEntry) {
                String sourcekey = entry.getString("yem_sourcekey");
                String math = entry.getString("yem_math");
                Object value = null;
                // A source key takes precedence over a formula. With neither, value stays null and
                // the target field is set to null.
                if(YEM.isNotEmpty(sourcekey)){
                    for (EntityType type : dataEntityType.getAllEntities().values()) {
                        // Only header fields, the MainEntityType, are matched, so a key that
                        // belongs to an entry leaves value null.
                        if (type instanceof MainEntityType && type.getFields().containsKey(sourcekey)) {
                            value = dataEntity.get(sourcekey);
                        }
                    }
                }else if(YEM.isNotEmpty(math)){
                    // The formula is stored as JSON of a CRFormula. Only its expression is used,
                    // evaluated with the reloaded bill as the row context.
                    CRFormula formula = SerializationUtils.fromJsonString(math,CRFormula.class);
                    String expression = formula.getExpression();
                    RowDataModel rowDataModel = new RowDataModel(name,dataEntityType);
                    rowDataModel.setRowContext(dataEntity);
                    BOSExpressionContext bosExpressionContext = new BOSExpressionContext(rowDataModel);
                    value = CalcExprParser.getExpressionValue(expression, bosExpressionContext, FunctionManage.get());
                }


                String targetfieidexp = entry.getString("yem_targetkey");

                MainEntityType dataTarEntityType = MetadataServiceHelper.getDataEntityType("yem_bd_contractinfor");
                for (EntityType entityType : dataTarEntityType.getAllEntities().values()) {
                    // A target key that is not an archive header field is skipped without error.
                    if (entityType instanceof MainEntityType && entityType.getFields().containsKey(targetfieidexp)) {
                        baseData.set(targetfieidexp, value);
                    }
                }
            }

            OperationResult result = OperationServiceHelper.executeOperate("save", "yem_bd_contractinfor", new DynamicObject[]{baseData}, OperateOption.create());
            if (!result.isSuccess()) {
                // A failed save becomes a KDBizException carrying the message YEM.getOpMsg builds
                // from the result.
                throw new KDBizException(YEM.getOpMsg(result));
            }
        }
    }

}
