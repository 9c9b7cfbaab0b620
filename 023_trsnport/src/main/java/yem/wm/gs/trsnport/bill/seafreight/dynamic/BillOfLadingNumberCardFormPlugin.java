/*
 * Fills a card of labels with one bill of lading's voyage details, taken from the JSON object
 * passed in as the custom parameter "data". afterCreateNewData reads the fields and calls set once
 * per label. set finds the label by key plus card number, writes the text, and stores the bare
 * value in the page cache under PREFIX_ plus the full key. The relay-info panel is shown only when
 * isRelay is true.
 */
package yem.wm.gs.trsnport.bill.seafreight.dynamic;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

import yem.base.common.utils.YEM;
import yem.wm.conmmon.common.DateUtils;

/**
 * 提单号，详情数据卡片
 *
 */
public class BillOfLadingNumberCardFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        JSONObject response = formShowParameter.getCustomParam("data");
        // Card number appended to every control key: with 1, "yem_a_pol_" becomes "yem_a_pol_1",
        // so the form must hold labels with these suffixed keys.
        int i = 1;
        set(i,"yem_card_title_","提单号",response.getString("referenceNo"));
        set(i,"yem_a_shipname_","船名",response.getString("vesselName"));
        set(i,"yem_a_pol_","启运港",response.getString("pol"));
        set(i,"yem_a_pod_","目的港",response.getString("pod"));
        set(i,"yem_a_eta_","ETA", DateUtils.getData(response.getDate("eta"),"yyyy-MM-dd HH:mm:ss"));
        set(i,"yem_a_etd_","ETD",DateUtils.getData(response.getDate("etd"),"yyyy-MM-dd HH:mm:ss"));

        set(i,"yem_ac_pol_","",response.getString("pol"));
        set(i,"yem_ac_pod_","",response.getString("pod"));
        set(i,"yem_ac_eta_","",DateUtils.getData(response.getDate("eta"),"yyyy-MM-dd HH:mm:ss"));
        set(i,"yem_ac_etd_","",DateUtils.getData(response.getDate("etd"),"yyyy-MM-dd HH:mm:ss"));
        // Only a Boolean true gives 是; false, a missing field or null gives 否, which also hides
        // the relay panel below.
        String isRelay = Boolean.TRUE.equals(response.getBoolean("isRelay")) ? "是" : "否";
        set(i,"yem_a_relay_","是否中转",isRelay);

        if ("是".equals(isRelay)) {
            // 是否中转为是，则航程展示，否则不展示
            view.setVisible(true, new String[] {"yem_a_relayinfo_" + i});
        } else {
            view.setVisible(false, new String[] {"yem_a_relayinfo_" + i});
        }
    }

    private void set(int i,String key,String prefix,String v) {
        key = key + i;
        IFormView view = this.getView();
        IPageCache pageCache = view.getPageCache();
        Label control = view.getControl(key);
        // A missing label aborts with a business exception naming the full key instead of failing
        // later on a null control.
        if (YEM.isEmpty(control)) {
            throw new KDBizException(String.format("不存在标签 %s ，请检查！",key));
        }
        // With a caption the text reads caption, full-width colon, value, e.g. 船名：value; the
        // yem_ac_ labels pass an empty caption and show only the value.
        if (YEM.isNotEmpty(prefix)) {
            control.setText(prefix + "：" + v);
        } else {
            control.setText(v);
        }
        // The cache keeps the bare value without its caption, keyed e.g. PREFIX_yem_a_pol_1.
        pageCache.put("PREFIX_" + key, v);
    }

}
