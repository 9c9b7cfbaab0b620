/*
 * Embeds a map page in yem_iframeap and feeds it values from the parent form that opened this
 * view. afterCreateNewData picks the page by the parent's entity name. For ship forms it passes
 * the parent's yem_mmsi, yem_poldate and yem_dtpdate values as query parameters, and it writes
 * this view's page id back into the parent. Clicking yem_buttonap posts the same three values to
 * the loaded page as a JSON message, without reloading the frame.
 */
package yem.wm.gs.trsnport.bill.seafreight.dynamic;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;

import kd.bos.entity.IFrameMessage;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.IFrame;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.plugin.Plugin;

/**
 *  地图视图编辑插件：
 */
public class ViewMapEdit extends AbstractFormPlugin implements Plugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("yem_buttonap");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        // Only yem_buttonap is registered, so any other key matches no case and nothing happens.
        switch (key) {
            case "yem_buttonap":
                this.postMessage();
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 按父单据类型加载对应的地图页面
        IFrame iFrame = this.getControl("yem_iframeap");

        String mmsi = "";
        String begin = "";
        String end = "";

        IFormView view = this.getView();
        // The view must be opened from a parent form, whose model supplies every map input.
        IFormView parentView = view.getParentView();

        IDataModel parentModel =  parentView.getModel();
        // The parent's entity name decides which page loads; an unrecognised name gets the China
        // map with no parameters.
        String formName = parentModel.getDataEntity(true).getDataEntityType().getName();

        mmsi = (String)parentModel.getValue("yem_mmsi");
        begin = (String)parentModel.getValue("yem_poldate");
        // Each value is cast to String, so the parent fields must hold text.
        end = (String)parentModel.getValue("yem_dtpdate");

        // Sea-freight and shipping-view forms load the same track page with the three values;
        // airplane forms load an airplane map without parameters.
        if ("yem_ydh_seafreight".equals(formName)) {
            iFrame.setSrc("http://203.0.113.10:8084/ydn/map?mmsi=" + mmsi + "&begin=" + begin + "&end=" + end);
        } else if ("yem_gs_viewshipping".equals(formName)) {
            // 船舶动态
            iFrame.setSrc("http://203.0.113.10:8084/ydn/map?mmsi=" + mmsi + "&begin=" + begin + "&end=" + end);
        }else if ("yem_ydn_airplane".equals(formName)) {
            // 飞机动态
            iFrame.setSrc("http://203.0.113.10:8084/ydn/map-airplane");
        }else {
            iFrame.setSrc("http://203.0.113.10:8084/ydn/map-china");
        }

        // sendFormAction sends the parent's pending changes, including this page id, to the
        // client.
        parentModel.setValue("yem_textfield", view.getPageId());
        view.sendFormAction(parentView);
    }

    /** 地图界面传参 **/
    private void postMessage() {
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        IDataModel parentModel =  parentView.getModel();
        String mmsi = (String)parentModel.getValue("yem_mmsi");
        String begin = (String)parentModel.getValue("yem_poldate");
        String end = (String)parentModel.getValue("yem_dtpdate");

        IFrame iFrame = this.getControl("yem_iframeap");
        // The values are read again on each click and sent as one JSON object, so the page gets
        // current parent values without a new src.
        IFrameMessage msg = new IFrameMessage();
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("mmsi",mmsi);
        jsonObject.put("begin",begin);
        jsonObject.put("end",end);
        msg.setContent(jsonObject);
        iFrame.postMessage(msg);
    }
}
