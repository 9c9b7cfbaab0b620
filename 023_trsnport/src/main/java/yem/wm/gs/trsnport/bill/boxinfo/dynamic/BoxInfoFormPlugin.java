/*
 * Fills the yem_boxinfo grid with container rows for a bill of lading number passed in by the
 * opening form. The number is read from the "bol" custom parameter, and an empty number stops
 * everything with an error notice. Otherwise initEntryData queries GsApiUtils, validates the reply
 * before parsing it, and writes one grid row per element of the returned array.
 */
package yem.wm.gs.trsnport.bill.boxinfo.dynamic;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;

import yem.base.common.utils.YEM;
import yem.wm.gs.trsnport.bill.seafreight.dynamic.utils.GsApiUtils;

/**
 * BoxInfoFormPlugin - 提单箱子信息插件
 */
public class BoxInfoFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IFormView view = this.getView();

        // 获取提单号
        FormShowParameter fsp = view.getFormShowParameter();
        String bol = fsp.getCustomParam("bol");

        if (YEM.isEmpty(bol)) {
            view.showErrorNotification("无法获提单号！");
            return;
        }

        // 初始化数据
        initEntryData(bol);
    }

    private void initEntryData(String bol) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        // 调用API
        GsApiUtils api = new GsApiUtils();
        String responseData = api.queryBoxInfoByLadingBill(bol);

        // Existing rows are deleted only after the response validates, so a failed call keeps the
        // current rows and only shows an error.
        if (api.validateResponse(responseData)) {
            JSONArray array = api.parseResponseArray(responseData);

            // 清空现有数据
            model.deleteEntryData("yem_boxinfo");

            // 填充数据
            for (Object o : array) {
                // Each array element is cast to JSONObject, and a non-object element throws
                // ClassCastException.
                JSONObject item = (JSONObject) o;
                // The returned index is the target of every setValue below; a key absent from the
                // JSON item sets null, and ctnrSize lands in yem_cntrsize.
                int idx = model.createNewEntryRow("yem_boxinfo");

                model.setValue("yem_ctnrno", item.getString("ctnrNo"), idx);
                model.setValue("yem_sealno", item.getString("sealNo"), idx);
                model.setValue("yem_cntrsize", item.getString("ctnrSize"), idx);
                model.setValue("yem_ctnrtype", item.getString("ctnrType"), idx);
                model.setValue("yem_pkgs", item.getString("pkgs"), idx);
                model.setValue("yem_gwgt", item.getString("gwgt"), idx);
                model.setValue("yem_vgm", item.getString("vgm"), idx);
            }
        } else {
            view.showErrorNotification("获取数据失败！");
        }
    }
}
