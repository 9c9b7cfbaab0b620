/*
 * Submit operation for the contract bill: it lists the fields the operation must load and attaches
 * ContractTplSubmitValidator. After the transaction it gives every material row that has no
 * delivery plan one default plan row covering the row's whole quantity. Material, units and base
 * quantity are copied from the row, and the plan and delivery dates come from yem_forwarddate when
 * it holds a date. Only bills that gained a plan row are saved again, through SaveServiceHelper.
 */
package yem.wm.cng.trade.bill.contracttpl.opplugin.op;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.base.common.utils.YEM;
import yem.wm.cng.trade.bill.contracttpl.opplugin.validator.ContractTplSubmitValidator;

public class ContractTplSubmitOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every field that afterExecuteOperationTransaction reads or writes is listed here, so
        // that it is loaded onto the data entities.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("yem_qty");//数量
        fieldKeys.add("yem_material");
        fieldKeys.add("yem_unit");//单位
        fieldKeys.add("yem_qty");//数量
        fieldKeys.add("yem_baseunit");
        fieldKeys.add("yem_forwarddate");
        fieldKeys.add("yem_materialplan");
        fieldKeys.add("yem_plandate");
        fieldKeys.add("yem_plandeliverydate");
        fieldKeys.add("yem_planunitid");
        fieldKeys.add("yem_planqty");
        fieldKeys.add("yem_baseunitplan");
        fieldKeys.add("yem_baseplanqty");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new ContractTplSubmitValidator());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String key = e.getOperationKey();
        // Only the submit operation builds default plans.
        if(key.equals("submit")){
            for (DynamicObject dataEntity : e.getDataEntities()) {
                boolean issave = false;
                DynamicObjectCollection yem_materialentry = dataEntity.getDynamicObjectCollection("yem_materialentry");
                // Read from the entry's type metadata; it is null when the entry has no such
                // field, and then no date is copied.
                DynamicProperty yem_forwarddate = yem_materialentry.getDynamicObjectType().getProperty("yem_forwarddate");

                for (DynamicObject materialentry : yem_materialentry) {
                    DynamicObjectCollection collection = materialentry.getDynamicObjectCollection("yem_cng_recdelplan");
                    // Rows that already have at least one plan row are left unchanged.
                    if(collection.size() == 0){
                        DynamicObject addNew = collection.addNew();
                        Object yem_material = materialentry.get("yem_material");
                        addNew.set("yem_materialplan",yem_material);
                        Object yem_unit = materialentry.get("yem_unit");
                        addNew.set("yem_planunitid",yem_unit);
                        Object yem_baseunit = materialentry.get("yem_baseunit");
                        addNew.set("yem_baseunitplan",yem_baseunit);
                        BigDecimal yem_qty = materialentry.getBigDecimal("yem_qty");
                        addNew.set("yem_planqty",yem_qty);
                        BigDecimal unitRate = YEM.getUnitRate(yem_material, yem_unit, yem_baseunit);
                        // Base plan qty is qty × rate; e.g. 20 at a rate of 12 gives 240.
                        addNew.set("yem_baseplanqty",unitRate.multiply(yem_qty));

                        if(yem_forwarddate != null){
                            Object forwarddate = materialentry.get("yem_forwarddate");
                            // Only a Date value is copied, and it goes to both the plan date and
                            // the delivery date.
                            if(forwarddate instanceof Date){
                                addNew.set("yem_plandate",forwarddate);
                                addNew.set("yem_plandeliverydate",forwarddate);
                            }
                        }
                        // Marks the bill so it is saved once, after all its rows are checked.
                        issave = true;
                    }
                }

                if(issave){
                    SaveServiceHelper.save(new DynamicObject[]{dataEntity});
                }
            }
        }

    }


}
