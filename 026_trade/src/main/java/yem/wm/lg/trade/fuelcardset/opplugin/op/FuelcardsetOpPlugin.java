/*
 * On the audit operation, each fuel card setup bill is copied into a yem_lg_carduse ledger record.
 * First it looks for an existing record linked by yem_fuelcardid, and for use type "A" also by
 * yem_vehicleprofile. If none is found it creates one, fills it through newCarduse, and saves it
 * with the platform "save" operation. onPreparePropertys must run first so that the fields read by
 * beforeExecuteOperationTransaction and newCarduse are loaded on the data entities.
 */
package yem.wm.lg.trade.fuelcardset.opplugin.op;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;

/**
 * 燃油卡设置--操作插件
 */
public class FuelcardsetOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds the bill entity's field keys from DynamicObjectUtil so that yem_vehicleprofile.id,
        // yem_oiltype, creator, org and the other fields copied later are populated on the
        // entities handed to the operation.
        e.getFieldKeys().addAll(DynamicObjectUtil.addFieldKey(this.getBillEntityType().getName(), true));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the "audit" key is handled; every other operation passes through unchanged.
        switch (operationKey) {
            case "audit":
                //保存至燃油卡使用台账
                for (DynamicObject dataEntity : dataEntities) {
                    //燃油卡设置单据ID
                    Long cardid = dataEntity.getLong("id");
                    //使用类型
                    String usetype = dataEntity.getString("yem_usetype");
                    //查询条件
                    QFilter filter = new QFilter("yem_fuelcardid", "=", cardid);
                    //使用类型为非临时时，增加车辆绑定条件进行查询
                    if ("A".equals(usetype)) {
                        //非临时
                        long vehicleId = dataEntity.getLong("yem_vehicleprofile.id");
                        // For use type "A" a ledger record matches only if it has the same card
                        // and the same vehicle, so binding the card to another vehicle creates a
                        // new record. Other types match on the card id alone, so a repeated audit
                        // overwrites the same record.
                        filter.and(new QFilter("yem_vehicleprofile", "=", vehicleId));
                    }
                    DynamicObject carduse = BusinessDataServiceHelper.loadSingle("yem_lg_carduse", new QFilter[]{filter});
                    // Both branches fill the record the same way; they differ only in whether it
                    // is a new object or the loaded one.
                    if (null == carduse) {
                        carduse = BusinessDataServiceHelper.newDynamicObject("yem_lg_carduse");
                        newCarduse(carduse,dataEntity);
                    } else {
                        newCarduse(carduse,dataEntity);
                    }
                    // Each bill's ledger record is saved in its own save call, and the returned
                    // result is not inspected.
                    OperationServiceHelper.executeOperate("save", "yem_lg_carduse",
                            new DynamicObject[]{carduse}, OperateOption.create());
                }
                break;
        }
    }

    /**
     * 赋值
     * carduse
     */
    private void newCarduse(DynamicObject carduse, DynamicObject dataEntity) {
        carduse.set("billno", dataEntity.getString("billno"));
        // The ledger status is reset to "A" on every audit, whatever status the record had before.
        carduse.set("billstatus", "A");
        carduse.set("yem_usetype", dataEntity.get("yem_usetype"));
        carduse.set("yem_service", dataEntity.get("yem_service"));
        carduse.set("yem_carno", dataEntity.get("yem_carno"));
        carduse.set("yem_vehicleprofile", dataEntity.getDynamicObject("yem_vehicleprofile"));
        carduse.set("yem_oilcardtype", dataEntity.getDynamicObject("yem_oiltype"));
        carduse.set("creator", dataEntity.getDynamicObject("creator"));
        carduse.set("createtime", dataEntity.getDate("createtime"));
        // The source bill id is stored here, and it is the value the audit lookup filters on.
        carduse.set("yem_fuelcardid", dataEntity.getLong("id"));
        carduse.set("org", dataEntity.getDynamicObject("org"));
    }
}
