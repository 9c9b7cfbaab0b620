/*
 * Keeps a vehicle file's fuel entry in step with refuelling bills. On audit, each bill appends a
 * row to the yem_lg_cldagl_yhgl entry of its linked vehicle file; on unaudit, the rows carrying
 * that bill's id are removed. onPreparePropertys declares the bill fields read later.
 * beforeExecuteOperationTransaction loads, edits and saves the vehicle file for each bill, and
 * delrow and setVehicleFileRowAttributes do the row work. A static helper sums the amount lines of
 * a fuel card usage record.
 */
package yem.wm.lg.trade.vfuelcm.opplugin.op;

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

public class VfuelcmOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Only the keys listed here are sure to be loaded on the bill, so each field read in
        // beforeExecuteOperationTransaction or setVehicleFileRowAttributes must appear in this
        // list.
        List<String> fieldKeys = e.getFieldKeys();

        fieldKeys.add("yem_oilcardno");//油卡资料
        fieldKeys.add("yem_vehiclefile");//车辆档案
        fieldKeys.add("yem_amount");//加油金额
        fieldKeys.add("yem_vehiclecardno");//车牌号码
        fieldKeys.add("yem_driver");//司机
        fieldKeys.add("yem_bizdate");//加注日期
        fieldKeys.add("yem_refuelingtype");//加油类型
        fieldKeys.add("yem_beforeaddoilweight");//加油前重量
        fieldKeys.add("yem_addoilweight");//加油量
        fieldKeys.add("yem_currency");//币别
        fieldKeys.add("yem_price");//单价
        fieldKeys.add("yem_amount");//金额
        fieldKeys.add("yem_gasstation");//加油站
        fieldKeys.add("billno");//单据编号
        fieldKeys.add("id");//内码
        fieldKeys.add("yem_fueltype");//燃料种类
        fieldKeys.add("yem_mileage");//里程数
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject yemOilcardno = dataEntity.getDynamicObject("yem_oilcardno");
            DynamicObject yemVehiclefile = dataEntity.getDynamicObject("yem_vehiclefile");
            // A missing reference becomes id 0, and the vehicle file id is then used as the lookup
            // key below.
            long oilcardnoId = yemOilcardno != null ? yemOilcardno.getLong("id") : 0;
            long vehiclefileId = yemVehiclefile != null ? yemVehiclefile.getLong("id") : 0;

            // The vehicle file is loaded afresh by id so its entry rows can be edited. A bill
            // whose lookup returns null is skipped, with no error and no save.
            DynamicObject vehiclefile = BusinessDataServiceHelper.loadSingle("yem_lg_vehiclefile", new QFilter[]{new QFilter("id", "=", vehiclefileId)});
            if (vehiclefile == null) {
                continue;
            }
            OperationServiceHelper.executeOperate("save", "yem_lg_vehiclefile", new DynamicObject[]{vehiclefile}, OperateOption.create());

            // Only audit and unaudit change the entry. For any other operation key, the vehicle
            // file is still saved unchanged below.
            switch (operationKey) {
                case "audit":
                    if (vehiclefile != null) {
                        DynamicObjectCollection vehiclefileList = vehiclefile.getDynamicObjectCollection("yem_lg_cldagl_yhgl");
                        DynamicObject vehiclefilerow = vehiclefileList.addNew();
                        // The new row records the bill id in yem_vfuelcmid, which is the value
                        // delrow matches on unaudit.
                        setVehicleFileRowAttributes(vehiclefilerow, dataEntity);
                    }
                    break;
                case "unaudit":
                    long id = dataEntity.getLong("id");
                    // Removes every row written for this bill id, so if the same bill was audited
                    // more than once, all its rows are cleared.
                    delrow(id, vehiclefile);
                    break;
            }

            // A failed save throws with the platform's message, which stops the operation for this
            // bill and for any later bills in the batch.
            OperationResult result = OperationServiceHelper.executeOperate("save", "yem_lg_vehiclefile", new DynamicObject[]{vehiclefile}, OperateOption.create());
            if (!result.isSuccess()) {
                throw new KDBizException(result.getMessage());
            }
        }

    }

    /**
     * Removes from the vehicle file's entry each row whose yem_vfuelcmid equals the given bill id.
     * Only the in-memory object changes; the caller saves it. Matches go into a separate list
     * first, so the collection is not modified while it is being iterated.
     */
    private void delrow(long id, DynamicObject vehiclefile) {
        List<DynamicObject> dellist = new ArrayList<>();
        DynamicObjectCollection carduslist = vehiclefile.getDynamicObjectCollection("yem_lg_cldagl_yhgl");
        if (!YEM.isEmpty(carduslist)) {
            for (DynamicObject carduserow : carduslist) {
                long yemVfuelcmid = carduserow.getLong("yem_vfuelcmid");
                if (yemVfuelcmid == id) {
                    dellist.add(carduserow);
                }
            }
        }
        for (DynamicObject carduserow : dellist) {
            carduslist.remove(carduserow);
        }
    }

    /**
     * @param oilcardnoId 油卡资料ID
     */
    private void sendsendMessage(Long oilcardnoId) {
        // Loads the fuel card with all its fields and sends a "message" notice to the card's
        // creator saying the card balance is low. When the card has no creator, the recipient id
        // is 0.
        DynamicObject[] fuelcards = BusinessDataServiceHelper.load("yem_lg_fuelcards",
                String.join(",", DynamicObjectUtil.addFieldKey("yem_lg_fuelcards", true)),
                new QFilter[]{new QFilter("id", "=", oilcardnoId)});
        for (DynamicObject fuelcard : fuelcards) {
            String number = fuelcard.getString("number");
            DynamicObject creator = (DynamicObject) fuelcard.get("creator");
            Long name = null != creator ? creator.getLong("id") : 0L;
            YEM.sendMessage(Arrays.asList(name), "message", "油卡使用预警",
                    "油卡" + number + "余额不足，请及时充值",
                    "油卡设定");
        }
    }

    /**
     * Copies one bill's fuel data into a new vehicle file row. The oil card is stored as text by
     * its billno, or as an empty string when the bill has no card. The bill id is written as a
     * string.
     */
    private void setVehicleFileRowAttributes(DynamicObject vehiclefilerow, DynamicObject dataEntity) {
        DynamicObject yemOilcardno = dataEntity.getDynamicObject("yem_oilcardno");
        String billno = null != yemOilcardno ? yemOilcardno.getString("billno") : "";
        vehiclefilerow.set("yem_oilcardno", billno);
        vehiclefilerow.set("yem_addoilkind", dataEntity.getDynamicObject("yem_fueltype"));
        vehiclefilerow.set("yem_addoiltype", dataEntity.getDynamicObject("yem_refuelingtype"));
        vehiclefilerow.set("yem_addoilvalue", dataEntity.getBigDecimal("yem_addoilweight"));
        vehiclefilerow.set("yem_mileage", dataEntity.getBigDecimal("yem_mileage"));
        vehiclefilerow.set("yem_currency", dataEntity.getDynamicObject("yem_currency"));
        vehiclefilerow.set("yem_price", dataEntity.getBigDecimal("yem_price"));
        vehiclefilerow.set("yem_amt", dataEntity.getBigDecimal("yem_amount"));
        vehiclefilerow.set("yem_bizdate", dataEntity.getDate("yem_bizdate"));
        vehiclefilerow.set("yem_vfuelcmnum", dataEntity.getString("billno"));
        vehiclefilerow.set("yem_vfuelcmid", String.valueOf(dataEntity.getLong("id")));
    }

    /**
     * Sums yem_amount over the yem_lg_yksygl_yksylb lines of a card usage record, starting from
     * zero. A null record or a missing entry gives 0, and lines of 100 and 50.5 give 150.5.
     */
    public static BigDecimal fuelcard(DynamicObject carduse) {
        BigDecimal totalamt = BigDecimal.ZERO;
        if (carduse != null) {
            DynamicObjectCollection carduseList = carduse.getDynamicObjectCollection("yem_lg_yksygl_yksylb");
            if (carduseList != null) {
                for (DynamicObject carduserow : carduseList) {
                    BigDecimal yemAmount = carduserow.getBigDecimal("yem_amount");
                    totalamt = totalamt.add(yemAmount);
                }
            }
        }
        return totalamt;
    }
}
