/*
 * Fills a dialog's entry grid from the transport tasks of a shipment bill and hands the grid back
 * to the calling form when OK is pressed. The caller passes a custom parameter named data that
 * holds the shipment bill number and a list of task ids. When new data is created, each matching
 * task under the bill's material entries becomes one grid row. A single transportation lookup by
 * shipment id sets the waybill flag and status for every row. Clicking btnok returns the whole
 * entry collection to the parent view and closes this one.
 */
package yem.wm.lg.trade.shipmentwb.from;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.jetbrains.annotations.NotNull;

public class DynamicBackfillBillPlugin extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The data map must hold list, a list of task ids, and billno; the cast of list is
        // unchecked.
        Map<String,Object> map = formShowParameter.getCustomParam("data");
        List<Long> list = (List<Long>) map.get("list");
        Object billno = map.get("billno");

        DynamicObject yemLgShipmentwb = BusinessDataServiceHelper.loadSingle("yem_lg_shipmentwb", new QFilter[]{new QFilter("billno","=",billno)});
        long shipmentwbId = yemLgShipmentwb.getLong("id");
        // The transportation record is looked up once per shipment, not per task, so every row
        // added below gets the same waybill flag and status.
        DynamicObject transportation = BusinessDataServiceHelper.loadSingle("yem_lg_transportation", new QFilter[]{new QFilter("yem_sourcebillid","=",shipmentwbId)});

        DynamicObjectCollection yemLgMaterialinfo = yemLgShipmentwb.getDynamicObjectCollection("yem_lg_materialinfo");
        for (DynamicObject dynamicObject : yemLgMaterialinfo) {
            DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("yem_lg_ysrwgzt_ysrw");
            for (DynamicObject task : collection) {
                long id = task.getLong("id");
                // Each task id is compared with every selected id, so an id listed twice yields
                // two rows, and ids that match no task add nothing.
                for (Long listId : list) {
                    if(id==listId){
                        // addNew appends the row to the model's entry collection, which is the
                        // collection click later returns.
                        DynamicObject entry = this.getModel().getEntryEntity("yem_entryentity").addNew();
                        // 增加逻辑，如果已生成运单那么为True,否则为False
                        if(transportation!=null){
                            // Status C marks rows whose shipment already has a transportation
                            // record; status A marks rows whose shipment has none.
                            entry.set("yem_presencewaybill",true);
                            // 运单状态
                            entry.set("yem_status","C");
                        }else{
                            entry.set("yem_presencewaybill",false);
                            // 运单状态
                            entry.set("yem_status","A");
                        }

                        //要求装车时间
                        entry.set("yem_reqloadingtime",task.get("yem_reqloadingtime"));
                        //司机
                        entry.set("yem_driverprofile",task.get("yem_driverprofile"));
                        //车辆
                        entry.set("yem_vehicleprofile",task.get("yem_vehicleprofile"));
                        //挂车
                        entry.set("yem_trailerprofile",task.get("yem_trailerprofile"));
                        //物料
                        entry.set("yem_cargoname",task.get("yem_cargoname"));
                        //单位
                        entry.set("yem_unit",task.get("yem_unit"));
                        //计划数量
                        entry.set("yem_planqty",task.get("yem_planqty"));
                        //车辆重量
                        entry.set("yem_vehicleweight",task.get("yem_vehicleweight"));
                        //已下发数量
                        entry.set("yem_issuedqty",task.get("yem_issuedqty"));
                        //未下发数量
                        entry.set("yem_pendingqty",task.get("yem_pendingqty"));
                        //预计抵达日期
                        entry.set("yem_estimatedate",task.get("yem_estimatedate"));
                        //实际到达时间
                        entry.set("yem_actualarrivaltime",task.get("yem_actualarrivaltime"));
                        //落损数量
                        entry.set("yem_landdamage",task.get("yem_landdamage"));
                        //内码
                        entry.set("yem_bigintid",id);
                    }
                }

            }
        }
    }

    @NotNull
    private static Date getDate(String dateText) {
        // Parses text of the form yyyy-MM-dd HH:mm:ss as Shanghai local time, which is UTC+8, so a
        // local 08:30:00 becomes 00:30:00 UTC in the returned Date. Text in any other form makes
        // parse throw DateTimeParseException.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        LocalDateTime localDateTime = LocalDateTime.parse(dateText, formatter);

        ZonedDateTime zonedDateTime = localDateTime.atZone(ZoneId.of("Asia/Shanghai"));

        return Date.from(zonedDateTime.toInstant());
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //按钮注册点击事件
        Button button = this.getControl("btnok");
        // Without this registration, click is never called for btnok.
        button.addClickListener(this);
    }


    @Override
    public void click(EventObject e) {
        super.click(e);
        DynamicObjectCollection yemEntryentity = this.getModel().getEntryEntity("yem_entryentity");
        Control control = (Control) e.getSource();
        // The key is compared ignoring case; clicks from any other control do nothing here.
        if("btnok".equalsIgnoreCase(control.getKey())){
            // The rows are returned before the view closes, so the parent receives the grid as it
            // stands.
            this.getView().returnDataToParent(yemEntryentity);
            this.getView().close();
        }
    }
}
