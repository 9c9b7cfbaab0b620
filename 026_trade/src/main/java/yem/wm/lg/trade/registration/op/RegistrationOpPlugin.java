/*
 * Applies audited and unaudited refuelling registrations to the fuel card they were paid with.
 * Before the operation's transaction runs, each registration's card is loaded from
 * yem_lg_fuelcardset, together with its card-use record from yem_lg_carduse. Audit subtracts the
 * registration amount from the card balance and appends a usage row; unaudit adds the amount back
 * and removes the rows tied to the registration id. Both records are then saved through the
 * platform save operation, and a failed save throws, which aborts the operation. When an audit
 * leaves the balance below the card's minimum amount, the card's creator is sent a warning
 * message.
 */
package yem.wm.lg.trade.registration.op;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;

/**
 * 单据操作事件
 */
public class RegistrationOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds the field keys that DynamicObjectUtil.addFieldKey returns for this bill entity, so
        // the fields read in the transaction hook are loaded.
        e.getFieldKeys().addAll(DynamicObjectUtil.addFieldKey(this.billEntityType.getName(), true));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();

        for (DynamicObject dataEntity : dataEntities) {
            // 处理油卡数据
            DynamicObject yemOilcardno = dataEntity.getDynamicObject("yem_oilcardno");
            // With no card the id becomes 0, and both lookups below use that value; when no card
            // record is found, the loop skips the entity.
            long oilcardnoId = yemOilcardno != null ? yemOilcardno.getLong("id") : 0;
            QFilter filter = new QFilter("yem_fuelcardid", "=", oilcardnoId);
            String usetype = dataEntity.getString("yem_usetype");
            // Use type A ties card usage to a vehicle, so the card-use record is matched by card
            // and vehicle profile; any other type matches by card alone.
            if ("A".equals(usetype)) {
                DynamicObject vehicleProfile = dataEntity.getDynamicObject("yem_vehicleprofile");
                filter.and(new QFilter("yem_vehicleprofile", "=", vehicleProfile.get("id")));
            }
            DynamicObject carduse = BusinessDataServiceHelper.loadSingle("yem_lg_carduse", new QFilter[]{filter});
            DynamicObject fuelcards = BusinessDataServiceHelper.loadSingle("yem_lg_fuelcardset", new QFilter[]{new QFilter("id", "=", oilcardnoId)});
            if (fuelcards == null) {
                continue;
            }
            // Balance before this registration, which is also written to the usage row as the card
            // balance at refuelling time.
            BigDecimal remainingamt = fuelcards.getBigDecimal("yem_remainingamt");
            switch (operationKey) {
                case "audit": {
                    if (carduse != null) {
                        DynamicObjectCollection carduseList = carduse.getDynamicObjectCollection("yem_lg_yksygl_yksylb");
                        DynamicObject carduserow = carduseList.addNew();
                        setCardUseRowAttributes(carduserow, dataEntity, remainingamt);
                    }
                    // Example: a balance of 500 and an amount of 120 give 380. A minimum amount of
                    // 400 is greater than 380, so the warning is sent; a minimum of 300 sends
                    // nothing.
                    BigDecimal amt = remainingamt.subtract(dataEntity.getBigDecimal("yem_amount"));
                    fuelcards.set("yem_remainingamt", amt);
                    BigDecimal mixamt = fuelcards.getBigDecimal("yem_mixamt");
                    if (mixamt.compareTo(amt) > 0) {
                        //发送消息提醒
                        sendsendMessage(oilcardnoId);
                    }
                    break;
                }
                case "unaudit": {
                    long id = dataEntity.getLong("id");
                    // Reverses the audit: a balance of 380 plus an amount of 120 restores 500.
                    BigDecimal amount = remainingamt.add(dataEntity.getBigDecimal("yem_amount"));
                    if (carduse != null) {
                        // Rows are matched on yem_vfuelcmid, which audit sets to the registration
                        // id, so only this registration's rows are removed.
                        delrow(id, carduse);
                    }
                    fuelcards.set("yem_remainingamt", amount);
                    break;
                }
                default:
                    break;
            }
            //保存
            saveBill(fuelcards, carduse);
        }

    }

    private void saveBill(DynamicObject fuelcards, DynamicObject carduse) {
        // The card is saved before the card-use record; any failed result throws KDBizException
        // with the result message, which stops the loop and the operation.
        checkResult(OperationServiceHelper.executeOperate("save", "yem_lg_fuelcardset", new DynamicObject[]{fuelcards}, OperateOption.create()));
        if (carduse != null) {
            checkResult(OperationServiceHelper.executeOperate("save", "yem_lg_carduse", new DynamicObject[]{carduse}, OperateOption.create()));
        }
    }

    private void checkResult(OperationResult result) {
        if (!result.isSuccess()) {
            throw new KDBizException(result.getMessage());
        }
    }

    private void delrow(long id, DynamicObject carduse) {
        DynamicObjectCollection yemcarduse = carduse.getDynamicObjectCollection("yem_lg_yksygl_yksylb");
        // Matches are collected first and removed afterwards, because removing from the collection
        // inside the for-each loop over it could break the iteration.
        List<DynamicObject> dellist = new ArrayList<>();
        if (!YEM.isEmpty(yemcarduse)) {
            for (DynamicObject carduserow : yemcarduse) {
                long yemVfuelcmid = carduserow.getLong("yem_vfuelcmid");
                if (yemVfuelcmid == id) {
                    dellist.add(carduserow);
                }
            }
        }
        for (DynamicObject carduserow : dellist) {
            yemcarduse.remove(carduserow);
        }
    }

    private void setCardUseRowAttributes(DynamicObject carduserow, DynamicObject dataEntity, BigDecimal remainingamt) {
        carduserow.set("yem_vehiclenumber", dataEntity.getDynamicObject("yem_vehiclecardno"));
        carduserow.set("yem_servicee", dataEntity.getDynamicObject("yem_service"));
        carduserow.set("yem_driver", dataEntity.getDynamicObject("yem_driver"));
        carduserow.set("yem_addoildate", dataEntity.getDate("yem_bizdate"));
        carduserow.set("yem_oiltypes", dataEntity.getDynamicObject("yem_refuelingtype"));
        carduserow.set("yem_beforeaddoil", dataEntity.getBigDecimal("yem_beforeaddoilweight"));
        carduserow.set("yem_addoil", dataEntity.getBigDecimal("yem_addoilweight"));
        carduserow.set("yem_currency", dataEntity.getDynamicObject("yem_currency"));
        carduserow.set("yem_price", dataEntity.getBigDecimal("yem_price"));
        carduserow.set("yem_amount", dataEntity.getBigDecimal("yem_amount"));
        carduserow.set("yem_gasstation", dataEntity.getString("yem_gasstation"));
        carduserow.set("yem_vfuelcmnum", dataEntity.getString("billno"));
        // The registration id stored here is the key delrow matches on during unaudit.
        carduserow.set("yem_vfuelcmid", dataEntity.getLong("id"));
        carduserow.set("yem_cardbalance", remainingamt);
    }

    private void sendsendMessage(Long oilcardnoId) {
        // The filter is on id, so the loop handles at most that one card.
        DynamicObject[] fuelcards = BusinessDataServiceHelper.load("yem_lg_fuelcardset", String.join(",",
                        DynamicObjectUtil.addFieldKey("yem_lg_fuelcardset", true)),
                new QFilter[]{new QFilter("id", "=", oilcardnoId)});
        for (DynamicObject fuelcard : fuelcards) {
            String number = fuelcard.getString("billno");
            DynamicObject creator = (DynamicObject) fuelcard.get("creator");
            // With no creator, the recipient id is 0.
            Long creatorId = null != creator ? creator.getLong("id") : 0;
            YEM.sendMessage(Arrays.asList(creatorId), "message", "油卡使用预警", "油卡" + number + "余额不足，请及时充值", "油卡设定");

        }
    }
}
