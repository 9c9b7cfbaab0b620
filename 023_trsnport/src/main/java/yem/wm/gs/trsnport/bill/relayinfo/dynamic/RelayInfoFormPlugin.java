/*
 * Fills the yem_relayinfo entry grid with the transshipment legs of one bill of lading, fetched
 * through GsApiUtils when new form data is created. The bill number arrives as the custom
 * parameter "bol" from whatever opens the form; afterCreateNewData checks it and hands it to
 * initEntryData, which queries, validates, clears the grid and then adds one row per returned leg.
 */
package yem.wm.gs.trsnport.bill.relayinfo.dynamic;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

import yem.base.common.utils.YEM;
import yem.wm.gs.trsnport.bill.seafreight.dynamic.utils.GsApiUtils;

public class RelayInfoFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        FormShowParameter fsp = view.getFormShowParameter();
        // 获取提单号
        String bol = fsp.getCustomParam("bol");
        // An empty or missing bol stops here with an error notice, so no remote query is made.
        if (YEM.isEmpty(bol)) {
            view.showErrorNotification("无法获提单号！");
        } else {
            initEntryData(bol);
        }
    }

    private void initEntryData(String bol) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // 获取海运，提单中转航程数据
        GsApiUtils api = new GsApiUtils();
        String responseData = api.queryRelayInfoByLadingBill(bol);
        if (api.validateResponse(responseData)) {
            JSONArray array = api.parseResponseArray(responseData);
            // Existing rows are removed only after the response validates, so a failed query
            // leaves the grid unchanged, and rows from an earlier fill are not kept alongside the
            // new ones.
            model.deleteEntryData("yem_relayinfo");
            for (Object o : array) {
                JSONObject item = (JSONObject) o;
                // createNewEntryRow returns the new row's index, which every setValue below
                // targets; each field, including eta and etd, is copied as a string with no date
                // parsing.
                int idx = model.createNewEntryRow("yem_relayinfo");
                model.setValue("yem_eta", item.getString("eta"), idx);
                model.setValue("yem_etd", item.getString("etd"), idx);
                model.setValue("yem_pol", item.getString("polName"), idx);
                model.setValue("yem_pod", item.getString("podName"), idx);
                model.setValue("yem_polen", item.getString("polNameEn"), idx);
                model.setValue("yem_poden", item.getString("podNameEn"), idx);
                model.setValue("yem_shipname", item.getString("shipname"), idx);
                model.setValue("yem_voy", item.getString("voy"), idx);
            }
        } else {
            view.showErrorNotification("获取数据失败！");
        }
    }

}
