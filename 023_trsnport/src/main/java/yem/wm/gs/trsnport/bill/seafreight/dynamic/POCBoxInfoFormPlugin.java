/*
 * Lists one container's status history in a slide-out form. When the afterShowSlideBill custom
 * event arrives with a container number, the code queries GsApiUtils for that container's status
 * nodes and writes each node as a row of yem_entryentity, in time order. customEvent parses the
 * JSON event arguments, clears the grid, and either loads nodes or clears yem_xh. initBoxNodeData
 * validates and unpacks the response, getSourceName turns source codes into display names, and
 * setNewRowValue writes a single row.
 */
package yem.wm.gs.trsnport.bill.seafreight.dynamic;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.portal.util.SerializationUtils;

import yem.base.common.utils.YEM;
import yem.wm.gs.trsnport.bill.seafreight.dynamic.utils.GsApiUtils;

public class POCBoxInfoFormPlugin extends AbstractFormPlugin {
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String eventArgs = e.getEventArgs();
        // Other custom events, and this one with empty arguments, are ignored and leave the grid
        // as it is.
        if (YEM.isNotEmpty(eventArgs) && "afterShowSlideBill".equals(e.getKey())) {
            Map<String, Object> evtParamsMap = (Map)SerializationUtils.fromJsonString(eventArgs, Map.class);
            // params carries yem_poc_xh, the same key the tracking form puts into its
            // showSlideBill parameters.
            Map<String, Object> params = (Map)evtParamsMap.get("params");
            AbstractFormDataModel model = (AbstractFormDataModel)this.getView().getModel();
            // Clearing first means a new container never shows rows left from the previous one,
            // even when the lookup below returns nothing.
            model.deleteEntryData("yem_entryentity");

            String box_number = (String)params.get("yem_poc_xh");
            if (YEM.isNotEmpty(box_number)) {
                this.initBoxNodeData(box_number);
            } else {
                model.setValue("yem_xh", null);
            }
        }
    }

    /**
     *    GS箱状态节点（POC）
     */
    private void initBoxNodeData(String boxNumber) {
        GsApiUtils api = new GsApiUtils();
        String response = api.queryBoxStatusNode(boxNumber);
        // Each early return below (invalid response, no list key, null or empty list) leaves the
        // grid empty and yem_xh unchanged.
        if (!api.validateResponse(response)) {
            return;
        }
        JSONObject respDataObj = api.parseResponseObject(response);
        if (respDataObj == null || !respDataObj.containsKey("list")) {
            return;
        }
        JSONArray array = respDataObj.getJSONArray("list");

        if (array == null) {
            return;
        }
        if (array.isEmpty()) {
            return;
        }

        IDataModel model = this.getModel();

        model.setValue("yem_xh", boxNumber);
        model.deleteEntryData("yem_entryentity");
        // 创建可修改的列表
        List<JSONObject> sortedList = new ArrayList<>();
        // The JSONArray is copied into a plain list so it can be sorted without reordering the
        // parsed array itself.
        for (int i = 0; i < array.size(); i++) {
            sortedList.add(array.getJSONObject(i));
        }

        // 按 eventTime 升序排序（null值视为0处理）
        sortedList.sort(Comparator.comparing(item -> {
            // Nodes without eventTime sort first as time 0: times 500, null, 200 come out as null,
            // 200, 500. List.sort is stable, so nodes with equal times keep their response order.
            Long eventTime = item.getLong("eventTime");
            return eventTime != null ? eventTime : 0L;
        }));

        for (JSONObject item : sortedList) {
            String ctnrNo            = item.getString("ctnrNo");
            String statusCd          = item.getString("statusCd");
            String statusDesc        = item.getString("statusDesc");
            String statusDescEn      = item.getString("statusDescEn");
            Long   eventTime         = item.getLong("eventTime");
            String placeCd           = item.getString("placeCd");
            String place             = item.getString("place");
            String vesselName        = item.getString("vesselName");
            String voyage            = item.getString("voyage");
            String sourceCd          = item.getString("sourceCd");
            String transportMode     = item.getString("transportMode");

            // A null eventTime leaves the date cell empty instead of showing the epoch.
            Date dqsj = null;
            if (eventTime != null) {
                dqsj = new Date(eventTime);
            }
            // Code and description share one cell, separated by three spaces, e.g. code A and
            // description B give "A   B".
            String dtdm = statusCd + "   " + statusDesc;
            String ly = this.getSourceName(sourceCd);
            setNewRowValue(ctnrNo, dtdm, statusDescEn, dqsj, placeCd, place, vesselName, voyage, ly, transportMode);
        }
    }

    /**
     * Source code 1 and 4 get display names; empty gives an empty string, and any other code is
     * shown unchanged, e.g. 7 stays 7.
     */
    private String getSourceName(String sourceCd) {
        if (YEM.isEmpty(sourceCd)) {
            return "";
        }
        switch (sourceCd) {
            case "1":
                return "船东";
            case "4":
                return "云当计算";
            default:
                return sourceCd;
        }
    }

    /**
     * 设置新行值
     */
    private void setNewRowValue(
            String xh, String dtdm, String dqdt, Date dqsj, String dqdd, String dtdd, String cm, String hc, String ly, String ysfs
    ) {
        // Each call appends one row at the end, so rows appear in the sorted order of the calls.
        IDataModel model = this.getModel();
        int index = model.createNewEntryRow("yem_entryentity");
        model.setValue("yem_poc_xh", xh, index);
        model.setValue("yem_poc_dtdm", dtdm, index);
        model.setValue("yem_poc_dqdt", dqdt, index);
        model.setValue("yem_poc_dqsj", dqsj, index);
        model.setValue("yem_poc_dqdd", dqdd, index);
        model.setValue("yem_poc_dtdd", dtdd, index);
        model.setValue("yem_poc_cm", cm, index);
        model.setValue("yem_poc_hc", hc, index);
        model.setValue("yem_poc_ly", ly, index);
        model.setValue("yem_poc_ysfs", ysfs, index);
    }

}
