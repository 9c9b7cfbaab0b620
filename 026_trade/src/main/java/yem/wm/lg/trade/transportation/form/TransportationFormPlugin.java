/*
 * Popup form plugin that shows the transport-task sub-rows of one material row of the calling
 * transport bill, lets the user enter actual arrival quantity and time, and on OK writes those
 * values to three bills in turn. On creation the sub-rows are copied from the parent view's
 * material row whose primary key matches the custom parameter srcEntryRowId. On OK the edited rows
 * are keyed by id and applied to the parent's transport-task sub-entry, which is saved first. The
 * matched values are then re-keyed by yem_srcentrytryid and pushed to the shipment workbench bill
 * and finally to the logistics order bill. The order matters because the logistics ids are read
 * from the workbench row, whose ids come from the parent material row.
 */
package yem.wm.lg.trade.transportation.form;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import yem.base.common.utils.YEM;

public class TransportationFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 运输任务子单据体数据
        this.EntryInitialization(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the OK and cancel buttons get listeners; cancel falls to the default branch in
        // click and does nothing here.
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast holds because only buttons are registered in registerListener.
        Button btn = (Button) evt.getSource();
        String key = btn.getKey();
        switch (key) {
            case "btnok":
                // Values are written back and saved in one transaction before the popup closes, so
                // a failed save rolls back the saves before it, throws and the popup stays open.
                try (TXHandle txHandle = TX.required()) {
                    try {
                        this.callBackFields();
                    } catch (Throwable t) {
                        // Marking rollback before rethrowing makes closing the handle undo the
                        // writes of callBackFields instead of committing them.
                        txHandle.markRollback();
                        throw t;
                    }
                }
                // Close runs only after the transaction block ends without an exception; a thrown
                // error skips it.
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     运输任务子单据体数据
     */
    private void EntryInitialization(EventObject e) {
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Object srcEntryRowId = showParameter.getCustomParam("srcEntryRowId");// 源单体主键
        // Without the source row key the popup opens with an empty sub-entry.
        if (srcEntryRowId == null) return;
        IFormView parentView = this.getView().getParentView();
        DynamicObjectCollection srcEntry = parentView.getModel().getEntryEntity("yem_lg_materialinfo");
        // Takes the transport-task sub-entry of the first parent material row whose primary key
        // equals the passed key; if none matches, an empty collection is used so the setValue
        // below still runs.
        Optional<DynamicObjectCollection> srcSonEntry = srcEntry.stream().filter(e_ -> e_.getPkValue().equals(srcEntryRowId)).map(e_ -> e_.getDynamicObjectCollection("yem_lg_ysd_ysrw")).findFirst();
        DynamicObjectCollection sonEntry = srcSonEntry.orElse(new DynamicObjectCollection());
        // The whole collection is set as the value of the popup's sub-entry field, filling its
        // rows from the parent's.
        this.getModel().setValue("yem_lg_ysdhtbd_ysrw", sonEntry);
    }

    /**
     回填、反写数据
     */
    private void callBackFields() {
        DynamicObjectCollection sonEntry = this.getModel().getEntryEntity("yem_lg_ysdhtbd_ysrw");// 弹出页面
        // When the popup has no rows nothing is written back and no bill is saved.
        if (sonEntry.isEmpty()) return;
        Map<Long, HashMap<String, Object>> changMap = new HashMap<>();// 当前页面被修改的数据
        sonEntry.forEach(e -> {
            HashMap<String, Object> map = new HashMap<>();
            map.put("qty", e.getBigDecimal("yem_actualarrivalqty"));
            map.put("date", e.getDate("yem_actualarrivaltime"));
            // Keyed by row id so each parent sub-row with the same id picks up these values below.
            changMap.put(e.getLong("id"), map);// 键：当前页面分录行pk
        });
        IFormView parentView = this.getView().getParentView();
        Map<Long, HashMap<String, Object>> infoMap = new HashMap<>();// 当前页面数据、更新标识
        DynamicObjectCollection faEntry = parentView.getModel().getEntryEntity("yem_lg_ysd_ysrw");// 运输单运输任务子单据体
        // The parent of the sub-entry collection is the material row that owns it; its source ids
        // locate the workbench bill and row.
        DynamicObject entry = (DynamicObject) faEntry.getParent();
        long srcbillid = entry.getLong("yem_srcbillid"); // 运输任务工作台
        long srcentryid = entry.getLong("yem_srcentryid");// 运输任务工作台分录
        faEntry.forEach(e -> {
            HashMap<String, Object> map = changMap.get(e.getLong("id"));// 有修改的数据
            if (map != null) {
                e.set("yem_actualarrivalqty", map.get("qty"));// 实到数量
                e.set("yem_actualarrivaltime", map.get("date"));// 实际到达时间
                // Land damage is vehicle weight minus arrived quantity, e.g. weight 30 and arrived
                // 28.5 give 1.5.
                e.set("yem_landdamage", e.getBigDecimal("yem_vehicleweight").subtract((BigDecimal) map.get("qty")));// 着地损失数量
                // Status turns to C only when both a quantity and a date were entered; otherwise
                // it keeps its current value.
                if (!YEM.isEmpty(map.get("qty")) && Objects.nonNull(map.get("date"))) {
                    e.set("yem_status", "C");// 运输状态 ： 已完成
                }
                // Re-keys the values by the workbench sub-row pk so the later write-backs can find
                // their rows.
                infoMap.put(e.getLong("yem_srcentrytryid"), map);// 运输任务工作台分录PK
            }
        });
        // Saves the parent's whole transport bill, including the row changes just made.
        OperationResult result = OperationServiceHelper.executeOperate("save", "yem_lg_transportation", new DynamicObject[]{parentView.getModel().getDataEntity(true)}, OperateOption.create());
        if (!result.isSuccess()) {
            throw new KDBizException("回填数据失败！");
        }
        // Refreshes the parent form so it shows the saved values.
        parentView.updateView();
        // 反写运输任务工作台数据
        DynamicObject gztEntity = BusinessDataServiceHelper.loadSingle("yem_lg_shipmentwb", new QFilter[]{new QFilter("id", "=", Long.valueOf(srcbillid))});
        DynamicObjectCollection gztEntry = gztEntity.getDynamicObjectCollection("yem_lg_materialinfo");// 运输任务工作台单据体
        for (DynamicObject gztRow : gztEntry) {
            // Only the workbench row the parent material row came from is updated; its source ids
            // then replace srcbillid and srcentryid so they point at the logistics order.
            if (gztRow.getLong("id") != srcentryid) continue;
            srcbillid = gztRow.getLong("yem_srcbillid");// 物流委托单id
            srcentryid = gztRow.getLong("yem_srcentryid");// 物流委托单分录id
            DynamicObjectCollection gztSonEntry = gztRow.getDynamicObjectCollection("yem_lg_ysrwgzt_ysrw");// 运输任务工作台子单据体
            gztSonEntry.forEach(e -> {
                HashMap<String, Object> map = infoMap.get(e.getLong("id"));// 有修改的数据
                if (map != null) {
                    e.set("yem_actualarrivalqty", map.get("qty"));// 实到数量
                    e.set("yem_actualarrivaltime", map.get("date"));// 实际到达时间
                    e.set("yem_landdamage", e.getBigDecimal("yem_vehicleweight").subtract((BigDecimal) map.get("qty")));// 着地损失数量
                    if (!YEM.isEmpty(map.get("qty")) && Objects.nonNull(map.get("date"))) {
                        e.set("yem_status", "C");// 运输状态 ： 已完成
                    }
                }
            });
            break;
        }
        result = OperationServiceHelper.executeOperate("save", "yem_lg_shipmentwb", new DynamicObject[]{gztEntity}, OperateOption.create());
        if (!result.isSuccess()) {
            throw new KDBizException("反写运输任务工作台数据失败！");
        }
        // 反写物流委托单数据
        DynamicObject wlwtEntity = BusinessDataServiceHelper.loadSingle("yem_lg_logistics", new QFilter[]{new QFilter("id", "=", Long.valueOf(srcbillid))});
        DynamicObjectCollection wlwtEntry = wlwtEntity.getDynamicObjectCollection("yem_lg_materialinfo");// 物流委托单单据体
        for (DynamicObject wlwtRow : wlwtEntry) {
            if (wlwtRow.getLong("id") == srcentryid) {
                DynamicObjectCollection wlwtSonEntry = wlwtRow.getDynamicObjectCollection("yem_lg_wlwt_cl");// 物流委托单子单据体
                wlwtSonEntry.forEach(e -> {
                    // Logistics sub-rows link to the workbench by yem_srcentrytryid, the same key
                    // infoMap uses.
                    HashMap<String, Object> map = infoMap.get(e.getLong("yem_srcentrytryid"));// 运输任务工作台分录
                    if (map != null) {
                        e.set("yem_arrcarqty", map.get("qty"));// 实到数量
                        e.set("yem_actualdate", map.get("date"));// 实际到达时间
                        // Damage here is car quantity minus arrived quantity; no status is set on
                        // this bill.
                        e.set("yem_injure", e.getBigDecimal("yem_carqty").subtract((BigDecimal) map.get("qty")));// 着地损失数量
                    }
                });
                break;
            }
        }
        // A failed save throws, which click turns into a rollback of the two earlier saves.
        result = OperationServiceHelper.executeOperate("save", "yem_lg_logistics", new DynamicObject[]{wlwtEntity}, OperateOption.create());
        if (!result.isSuccess()) {
            throw new KDBizException("反写物流委托单数据失败！");
        }
    }
}
