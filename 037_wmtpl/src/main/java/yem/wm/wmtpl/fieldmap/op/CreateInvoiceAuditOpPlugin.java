/*
 * For each bill in the finished operation, this keeps one yem_bd_invoiceinfor record tied to the
 * bill's entity name and id. endOperationTransaction resolves the supplying bill, replacing a
 * change-model bill with the bill it changes, and calls createDataBase. createDataBase reuses or
 * creates the linked record. It then walks the entries of the yem_bd_fieldmap that maps this bill
 * type to yem_bd_invoiceinfor, taking each value from a source header field or a formula. It saves
 * through the standard save operation. If no map matches, nothing is stored.
 */
package yem.wm.wmtpl.fieldmap.op;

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
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;
import yem.wm.base.com.change.business.ChangeModelHelper;

/**
 * @description  : 生成发票信息
 */
public class CreateInvoiceAuditOpPlugin extends AbstractOperationServicePlugIn {
    /**
     * Runs once the operation's transaction has ended, so the invoice record is built from the
     * committed bill.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        //源数据包
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            String name = dataEntity.getDataEntityType().getName();
            // Reloads the bill by id. All reads, and the id stored on the target, come from this
            // object.
            dataEntity = BusinessDataServiceHelper.loadSingleFromCache(dataEntity.getLong("id"), name);
            // For change-model bills, the original bill given by yem_sourcebillentity and
            // yem_xsourcebillid supplies the data and keys. This keeps one invoice record per
            // original bill.
            if (ChangeModelHelper.getChangeModel4XBill(name)) {
                name = dataEntity.getString("yem_sourcebillentity");
                dataEntity = BusinessDataServiceHelper.loadSingleFromCache(dataEntity.getLong("yem_xsourcebillid"), name);
            }
            createDataBase(dataEntity, name);
        }
    }

    /**
     * name must be the entity number matching both yem_billkey and the field map's source entity.
     */
    public void createDataBase(DynamicObject dataEntity,String name){
        List<QFilter> qFilters = new ArrayList<>();
        // The link pair yem_billkey plus yem_billid finds this bill's record, so a repeat run
        // updates it in place.
        qFilters.add(new QFilter("yem_billkey", QCP.equals, name));
        qFilters.add(new QFilter("yem_billid",QCP.equals,dataEntity.getLong("id")));
        String selectfields = DynamicObjectUtil.getSelectfields("yem_bd_invoiceinfor", false);
        DynamicObject baseData = BusinessDataServiceHelper.loadSingle("yem_bd_invoiceinfor",selectfields,qFilters.toArray(new QFilter[0]));
        // The first run for a bill creates the record and sets its link fields directly.
        if (baseData==null){
            baseData=BusinessDataServiceHelper.newDynamicObject("yem_bd_invoiceinfor");
            baseData.set("yem_billkey", name);
            baseData.set("yem_billid", dataEntity.getLong("id"));
        }
        // The filter list is reset to look up the field map.
        qFilters.clear();
        qFilters.add(new QFilter("yem_sourceentity.number", QCP.equals, name));
        qFilters.add(new QFilter("yem_targetentity.number",QCP.equals,"yem_bd_invoiceinfor"));
        String selectfield = DynamicObjectUtil.getSelectfields("yem_bd_fieldmap", false);
        selectfield= DynamicObjectUtil.getEntrySelectfields(selectfield,"yem_bd_fieldmap","yem_fieldcontrast_e",false);
        //获取对应的字段映射
        DynamicObject fieldmap = BusinessDataServiceHelper.loadSingle("yem_bd_fieldmap",selectfield,qFilters.toArray(new QFilter[0]));
        // If no map is configured, the record is not saved.
        if (fieldmap!=null){
            //获取分录
            DynamicObjectCollection fieldcontrastEntry = fieldmap.getDynamicObjectCollection("yem_fieldcontrast_e");
            //获取源实体类型
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(name);

            // Entries run in order, so a later entry overrides an earlier one that has the same
            // target key.
            for (DynamicObject entry :fieldcontrastEntry){
                //源字段
                String sourcekey = entry.getString("yem_sourcekey");
                //取值公式
                String math = entry.getString("yem_math");
                // If nothing assigns it, this null is written to the target field.
                Object value = null;
                // The source key is preferred over the formula. It is read only when it is a field
                // of a MainEntityType of the source; otherwise value stays null.
                if (YEM.isNotEmpty(sourcekey)) {
                    for (EntityType type : dataEntityType.getAllEntities().values()) {
                        if (type instanceof MainEntityType) {
                            if (type.getFields().containsKey(sourcekey)) {
                                value = dataEntity.get(sourcekey);
                            }
                        }
                    }
                }else if (YEM.isNotEmpty(math)){
                    // yem_math is parsed as a JSON CRFormula. Its expression is evaluated with the
                    // bill as the row context.
                    CRFormula formula = SerializationUtils.fromJsonString(math, CRFormula.class);
                    String expression = formula.getExpression();
                    RowDataModel rowDataModel = new RowDataModel(name, dataEntityType);
                    rowDataModel.setRowContext(dataEntity);
                    BOSExpressionContext bosExpressionContext = new BOSExpressionContext(rowDataModel);
                    value= CalcExprParser.getExpressionValue(expression, bosExpressionContext, FunctionManage.get());
                }
                //给目标属性赋值
                String targetfieidexp = entry.getString("yem_targetkey");
                // Only target keys that are fields of a MainEntityType of yem_bd_invoiceinfor are
                // set. Unknown keys are ignored.
                MainEntityType dataTarEntityType = MetadataServiceHelper.getDataEntityType("yem_bd_invoiceinfor");
                for (EntityType entityType : dataTarEntityType.getAllEntities().values()) {
                    if (entityType instanceof MainEntityType) {
                        if (entityType.getFields().containsKey(targetfieidexp)) {
                            baseData.set(targetfieidexp, value);
                        }
                    }
                }
            }
            // Saves the record through the save operation of yem_bd_invoiceinfor.
            OperationServiceHelper.executeOperate("save","yem_bd_invoiceinfor",new DynamicObject[]{baseData}, OperateOption.create());
        }
    }
}
