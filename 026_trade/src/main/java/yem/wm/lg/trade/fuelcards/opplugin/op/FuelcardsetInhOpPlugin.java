/*
 * When fuel card settings are audited, a card moved to another vehicle gets a card usage record.
 * For each audited bill whose use type is not "B", the saved copy is reloaded by billno and its
 * vehicle is compared with the vehicle on the bill being audited. If the vehicles differ, the
 * usage record for this card and the new vehicle is loaded or newly created, filled from both
 * bills and saved through the platform save operation. onPreparePropertys loads the fields this
 * code reads.
 */
package yem.wm.lg.trade.fuelcards.opplugin.op;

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
 * 油卡配置审核操作
 */
public class FuelcardsetInhOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * 字段准备
     * @param e PreparePropertysEventArgs
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Fields not added here are not loaded into the data entities read in
        // beforeExecuteOperationTransaction.
        e.getFieldKeys().addAll(DynamicObjectUtil.addFieldKey(this.billEntityType.getName(), true));
    }

    /**
     * 事务操作前
     * @param e BeforeOperationArgs
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the "audit" key is handled; other operations pass through unchanged.
        switch (operationKey) {
            case "audit":
                for (DynamicObject dataEntity :
                        dataEntities) {
                    String usetype = dataEntity.getString("yem_usetype");
                    if(!"B".equals(usetype)){
                        String billno = dataEntity.getString("billno");
                        // Loading by billno gives the stored vehicle, while dataEntity carries the
                        // vehicle being audited.
                        DynamicObject srcBill = BusinessDataServiceHelper.loadSingle("yem_lg_fuelcardset",
                                new QFilter("billno", "=", billno).toArray());
                        DynamicObject srcVehicle = srcBill.getDynamicObject("yem_vehicleprofile");
                        long srcVehicleId = srcVehicle.getLong("id");
                        DynamicObject vehicle = dataEntity.getDynamicObject("yem_vehicleprofile");
                        long vehicleId = vehicle.getLong("id");
                        // The same vehicle id means no usage record is touched.
                        if(srcVehicleId != vehicleId){
                            Long cardid = srcBill.getLong("id");
                            // The lookup key is the card id plus the new vehicle id, so an
                            // existing record for that pair is refilled instead of duplicated.
                            QFilter filter = new QFilter("yem_fuelcardid","=",cardid);
                            filter.and(new QFilter("yem_vehicleprofile","=",vehicleId));
                            DynamicObject carduse = BusinessDataServiceHelper.loadSingle("yem_lg_carduse", new QFilter[]{filter});
                            if(null == carduse){
                                carduse = BusinessDataServiceHelper.newDynamicObject("yem_lg_carduse");
                                newCarduse(carduse,srcBill,dataEntity);
                            }else {
                                newCarduse(carduse,srcBill,dataEntity);
                            }
                            // Saves through the save operation rather than writing directly, so
                            // that operation's own plugins and rules run.
                            OperationServiceHelper.executeOperate("save", "yem_lg_carduse", new DynamicObject[]{carduse}, OperateOption.create());
                        }
                    }
                }
                break;
        }
    }

    /**
     * 填充
     * 油卡使用单据
     * @param carduse 油卡使用单据
     * @param srcBill 源油卡单据
     * @param bill 表单
     */
    private void newCarduse(DynamicObject carduse, DynamicObject srcBill, DynamicObject bill){
        // The card number, use type, oil type, creator, creation time, org and card id come from
        // the saved card, and the vehicle and car number come from the audited bill. Status is set
        // to "A" each time, including when an existing record is refilled.
        carduse.set("billno",srcBill.getString("billno"));
        carduse.set("billstatus","A");
        carduse.set("yem_usetype",srcBill.get("yem_usetype"));
        carduse.set("yem_carno",bill.get("yem_carno"));
        carduse.set("yem_vehicleprofile",bill.getDynamicObject("yem_vehicleprofile"));
        carduse.set("yem_oilcardtype",srcBill.getDynamicObject("yem_oiltype"));
        carduse.set("creator",srcBill.getDynamicObject("creator"));
        carduse.set("createtime",srcBill.getDate("createtime"));
        carduse.set("yem_fuelcardid",srcBill.getLong("id"));
        carduse.set("org",srcBill.getDynamicObject("org"));
    }

}
