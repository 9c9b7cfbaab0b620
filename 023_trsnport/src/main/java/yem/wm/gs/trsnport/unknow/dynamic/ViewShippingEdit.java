/*
 * Fills a shipment view form from the "data" custom parameter it was opened with, embeds two child
 * forms, and lists port calls for the ship's MMSI. On new data, header() copies the parameter into
 * the header fields and stores the MMSI in a field. Next, two child forms are shown inside
 * containers with the parent's custom parameters. Last, updateentryentity() queries port calls by
 * that MMSI into an entry grid, computing each stay with getApartTime. A button closes a child
 * page by the page id typed into a text field.
 */
package yem.wm.gs.trsnport.unknow.dynamic;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.EventObject;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

public class ViewShippingEdit extends AbstractFormPlugin implements Plugin {

    /**
     * MMSI taken from the shipment parameter by header(); updateentryentity() filters on it, so
     * until header() runs the query filter is built with a null value.
     */
    private String mmsi = null;

    /**
     * Replaced by header() with the object converted from the "data" parameter.
     */
    private Viewshipping viewshipping = new Viewshipping();

    /**
     * 为相应的事件添加监听器
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        //在表单插件中注册监听器，用于接收事件。
        super.registerListener(e);
        //为按钮添加点击监听器。
        addClickListeners("yem_buttonap");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey(); // 获取控件的标识
        switch (key) {
            // Closes the child page whose page id the user typed into yem_textfield; an unknown id
            // gives a null child view and nothing is closed.
            case "yem_buttonap":
                // 获取textfield的值
                String pageId = (String) this.getModel().getValue("yem_textfield");
                // 关闭对应页面并通知前端
                IFormView view = this.getView();
                IFormView childView = view.getView(pageId);
                if (childView == null) {
                    break;
                }
                childView.close();
                view.sendFormAction(childView);

                break;
        }
    }

    /**
     * 在创建新数据后进行处理。
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //init
        header();
        FormShowParameter showParameter = getView().getFormShowParameter();
        // Both maps come from getCustomParams() on this same view, so each child form receives the
        // parent's parameters, including "data".
        Map<String, Object> cusMapone = showParameter.getCustomParams();
        Map<String, Object> cusMaptwo = showParameter.getCustomParams();
        showForm("yem_gs_viewmap", "yem_flexpanelap31", cusMapone);
        showForm("yem_gs_trackinform", "yem_flexpanelap4", cusMaptwo);
        // Runs last because the port-call query reads the mmsi field that header() filled at the
        // start of this method.
        updateentryentity();
    }

    /**
     * Rebuilds the yem_entryentity grid from yem_gs_shipdocking rows whose yem_mmsi equals the
     * stored mmsi. It reads five fields of the yem_gs_shipdocking_gk entry, drops duplicate rows
     * and sorts by yem_ata descending.
     */
    private void updateentryentity() {
        QFilter mmsiFilter = new QFilter("yem_mmsi", "=", mmsi);
        DataSet dataSet = QueryServiceHelper.queryDataSet(ViewShippingEdit.class.getName(), "yem_gs_shipdocking",
                "yem_gs_shipdocking_gk.yem_portnamecn as yem_portnamecn,yem_gs_shipdocking_gk.yem_ata as yem_ata," +
                        "yem_gs_shipdocking_gk.yem_atd as yem_atd,yem_gs_shipdocking_gk.yem_stayinport as yem_stayinport," +
                        "yem_gs_shipdocking_gk.yem_countrycn as yem_countrycn",
                new QFilter[]{mmsiFilter}, "").distinct().orderBy(new String[]{"yem_ata desc"});

        DynamicObjectCollection objects = ORM.create().toPlainDynamicObjectCollection(dataSet);

        // Existing rows are cleared first, so a repeated call replaces the grid rather than
        // appending to it; with no matching rows the grid is left empty.
        getModel().deleteEntryData("yem_entryentity");
        // 遍历靠港数据，逐行填充分录
        for (DynamicObject shipdockings : objects) {
            int newEntryRow = getModel().createNewEntryRow("yem_entryentity");
            getModel().setValue("yem_portname_cn", shipdockings.getString("yem_portnamecn"), newEntryRow);
            getModel().setValue("yem_ata", shipdockings.getString("yem_ata"), newEntryRow);
            getModel().setValue("yem_atd", shipdockings.getString("yem_atd"), newEntryRow);

            // 计算时间差值
            String apartTime = getApartTime(shipdockings.getString("yem_ata"), shipdockings.getString("yem_atd"));
            // The stay shown is recomputed from ata and atd; the queried yem_stayinport value is
            // not used.
            getModel().setValue("yem_stayinport", apartTime, newEntryRow);
            getModel().setValue("yem_countrycn", shipdockings.getString("yem_countrycn"), newEntryRow);
        }
    }

    // 计算两个 ata、atd 时间之间的差值
    public String getApartTime(String ata, String atd) {
        // Returns the gap between two "yyyy-MM-dd HH:mm:ss" strings as whole hours plus leftover
        // minutes, or "" if either is null or empty. For example 08:00:00 to 09:30:00 is 5,400,000
        // ms, giving 1h and 90 % 60 = 30m, so "1h30m". Seconds are dropped, and if atd is earlier
        // than ata both parts come out negative, as in "-1h-30m".
        if (ata != null && atd != null && !ata.isEmpty() && !atd.isEmpty()) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                long ataTime = sdf.parse(ata).getTime();
                long atdTime = sdf.parse(atd).getTime();
                String hour = (atdTime - ataTime) / (60 * 60 * 1000) + "h";
                String minute = (atdTime - ataTime) / (60 * 1000) % 60 + "m";
                return hour + minute;
            } catch (ParseException e) {
                // A string that does not match the pattern aborts the whole grid fill with an
                // unchecked exception.
                throw new RuntimeException(e);
            }
        } else {
            return "";
        }
    }

    /**
     * Copies the shipment passed as custom parameter "data" into the header fields and keeps its
     * MMSI for the port-call query; a "data" value that is not a fastjson JSONObject fails the
     * cast with ClassCastException.
     */
    private void header() {
        //获取传参
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> cusMap = showParameter.getCustomParams();
        JSONObject data = (JSONObject)cusMap.get("data");
        viewshipping = JSONObject.toJavaObject(data,Viewshipping.class);
        this.getModel().setValue("yem_contractnumber", viewshipping.getcontractnumber());
        this.getModel().setValue("yem_custorsup", viewshipping.getcustorsup());
        this.getModel().setValue("yem_shipmentarrival", viewshipping.getshipmentarrival());
        this.getModel().setValue("yem_blno",viewshipping.getblno());
        // yem_blnos receives the same blno value as yem_blno.
        this.getModel().setValue("yem_blnos",viewshipping.getblno());
        this.getModel().setValue("yem_shipname",viewshipping.getshipname());
        this.getModel().setValue("yem_dataupdatetime",viewshipping.getdataupdatetime());
        this.getModel().setValue("yem_pol",viewshipping.getpol());
        this.getModel().setValue("yem_poldate",viewshipping.getpoldate());
        this.getModel().setValue("yem_dtp",viewshipping.getdtp());
        this.getModel().setValue("yem_dtpdate",viewshipping.getdtpdate());
        this.getModel().setValue("yem_mmsi",viewshipping.getMMSI());
        mmsi = viewshipping.getMMSI();
    }


    /**
     * 将一个动态表单展示到一个容器中。
     * @param formkey
     * @param targetKey
     * @param cusMap
     */
    private void showForm(String formkey, String targetKey, Map<String,Object> cusMap){
        // Embeds form formkey in edit status inside the container targetKey of this view, passing
        // cusMap as its custom parameters and marking it to be sent to the client for display.
        IFormView view = getView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.EDIT);//设置表单的状态
        showParameter.getOpenStyle().setShowType(ShowType.InContainer); //指定表单的显示方式
        showParameter.getOpenStyle().setTargetKey(targetKey);;//指定表单在哪个的容器显示
        showParameter.setSendToClient(true);//发送到客户端显示
        showParameter.setCustomParams(cusMap);
        showParameter.setFormId(formkey);
        view.showForm(showParameter);
    }
}
