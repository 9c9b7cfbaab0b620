/*
 * Drives the logistics transport bill form. It narrows the route and vehicle pick lists, fills
 * sub-route, passing-point and mileage data when a route is picked, shows or hides vehicle fields
 * by the sub-route's packaging method, and opens the transport-registration and replace-route
 * dialogs. Whether yem_corelogisticsid is zero splits two paths: a zero value is an empty-vehicle
 * bill that starts a route at its first sub-route, and any other value continues the route of the
 * bill named by yem_sourcebillid. yem_headrouteid holds the id of one row of the route's
 * yem_lg_xlgl_ysxl sub-route entry. The visibility logic and the registration dialog both look
 * that row up by id.
 */
package yem.wm.lg.trade.logistics.from;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.YEM;
import yem.wm.lg.common.utils.VehicleUtils;
import yem.wm.lg.trade.shipmentwb.from.ShipmentwbBillPlugin;

/**
 *
 * 功能说明：物流运输单 表单插件
 */
public class LogisticsBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Runs after the bill's data is bound, so an opened bill's field visibility follows its stored
     * route and sub-route.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        setEnableFields(view, model);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both F7 fields send their pre-selection event to beforeF7Select; the null checks let the
        // plugin run on a layout lacking either control.
        BasedataEdit yem_transportroutes = this.getView().getControl("yem_transportroutes");
        if (yem_transportroutes != null) {
            yem_transportroutes.addBeforeF7SelectListener(this);
        }
        BasedataEdit yem_vehicle = this.getView().getControl("yem_vehicle");
        if (yem_vehicle != null) {
            yem_vehicle.addBeforeF7SelectListener(this);
        }
        // Registered so that click() can open the replace-route dialog from this control.
        this.addClickListeners("yem_replaceroutes");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        String key = e.getProperty().getName();
        // Only the two registered fields are handled; any other key leaves the pick list
        // unfiltered.
        switch (key) {
            case "yem_transportroutes":
                this.transportroutesFilter(e, model);
                break;
            case "yem_vehicle":
                // 车号过滤
                ShipmentwbBillPlugin.carnoFilter(e);
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            // The dialog opens after the operation has run, and its close callback carries the
            // action id 'yem_carriageregister'.
            case "carriageregister":
                //调运输登记页面
                this.dialogbox("yem_lg_carriageregister", "yem_carriageregister", "运输登记");
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IDataModel model = this.getModel();
        // The dialog always works on the core bill. When yem_corelogisticsid is empty this bill is
        // its own core bill, otherwise the core bill is loaded by that id, and only its primary
        // key is passed on as 'corelogistics'.
        if ("yem_replaceroutes".equals(key)) {
            Long corelogisticsid = (Long) model.getValue("yem_corelogisticsid");
            DynamicObject corelogistics;
            if (YEM.isEmpty(corelogisticsid)) {
                corelogistics = model.getDataEntity(true);
            } else {
                QFilter filter = new QFilter("id", "=", corelogisticsid);
                corelogistics = BusinessDataServiceHelper.loadSingle("yem_lg_logistics", filter.toArray());
            }
            Map<String, Object> params = new HashMap<>();
            params.put("corelogistics", corelogistics.getPkValue());
            VehicleUtils.dialogBox("yem_lg_replaceroute", "yem_replaceroutes", params, new FormShowParameter(), this);
        }
    }

    /**
     * yem_vehiclesd is recalculated from the row count of yem_lg_logistics_cl after every add and
     * every delete, so adding a third row sets it to 3 and deleting one sets it back to 2.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entityKey = e.getEntryProp().getName();
        switch (entityKey) {
            case "yem_lg_logistics_cl":
                this.getModel().setValue("yem_vehiclesd", this.getModel().getEntryRowCount("yem_lg_logistics_cl"));
                break;
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        switch (entryName) {
            case "yem_lg_logistics_cl":
                this.getModel().setValue("yem_vehiclesd", this.getModel().getEntryRowCount("yem_lg_logistics_cl"));
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        String name = e.getProperty().getName();
        // Only the first change in the set is read, so a batch change across several rows is
        // handled as that first change alone.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        final Object newValue = changeData.getNewValue();
        Object oldValue = changeData.getOldValue();
        switch (name) {
            case "yem_transportroutes":
                this.transportroutesChanged(newValue, model);
                break;
            case "yem_headrouteid":
                this.headrouteidChanged(newValue, view, model);
                break;
            case "yem_account":
                this.accountChanged(newValue, model);
                break;
        }
    }

    /**
     * Clearing the account clears both contact fields. Otherwise the account is reloaded using
     * yem_accounttype as the entity name, and contact name and phone are copied only for customer
     * and supplier accounts; for any other type the contact fields keep their previous values.
     */
    private void accountChanged(Object newValue, IDataModel model) {
        DynamicObject account = (DynamicObject) newValue;
        if (YEM.isEmpty(account)) {
            model.setValue("yem_contact", null);
            model.setValue("yem_contactphone", null);
            return;
        }
        String accounttype = (String) model.getValue("yem_accounttype");
        account = BusinessDataServiceHelper.loadSingle(account.getPkValue(), accounttype);
        if ("bd_customer".equals(accounttype) || "bd_supplier".equals(accounttype)) {
            model.setValue("yem_contact", account.get("linkman"));
            model.setValue("yem_contactphone", account.get("bizpartner_phone"));
        }
    }

    /**
     * A zero core-logistics id (empty vehicle) limits the route list to type A routes, and any
     * other id limits it to type B (loaded vehicle) routes. The id is unboxed for the comparison,
     * so the field must hold a value.
     */
    private void transportroutesFilter(BeforeF7SelectEvent e, IDataModel model) {
        Long corelogisticsid = (Long) model.getValue("yem_corelogisticsid");
        if (corelogisticsid == 0) {
            // 空车
            QFilter qFilter = new QFilter("yem_routetype", "=", "A");
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            showParameter.getListFilterParameter().setFilter(qFilter);
            return;
        }
        // 重车
        QFilter qFilter = new QFilter("yem_routetype", "=", "B");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(qFilter);
    }

    /**
     * 按子路线包装方式隐藏字段
     *
     * @param view
     * @param model
     */
    private void setEnableFields(IFormView view, IDataModel model) {
        // Does nothing when no route is chosen. The sub-route row whose id equals yem_headrouteid
        // decides the layout: A hides yem_carriagenumber, B hides yem_carriagenumber and
        // yem_casenumber, C hides the vehicle group, and any other value shows all three groups.
        // Unlike headrouteidChanged, the A, B and C branches only hide and never re-show the other
        // groups.
        Long headrouteid = (Long) model.getValue("yem_headrouteid");
        DynamicObject transportroutes = (DynamicObject) model.getValue("yem_transportroutes");
        if (YEM.isEmpty(transportroutes)) {
            return;
        }
        transportroutes = BusinessDataServiceHelper.loadSingle(transportroutes.getPkValue(), transportroutes.getDynamicObjectType().getName());
        DynamicObjectCollection ysxlEntry = transportroutes.getDynamicObjectCollection("yem_lg_xlgl_ysxl");
        for (DynamicObject ysxlRow : ysxlEntry) {
            // getLong returns a primitive and headrouteid is unboxed, so the ids are compared by
            // value.
            if (ysxlRow.getLong("id") != headrouteid) {
                continue;
            }
            String packagmethod = ysxlRow.getString("yem_packagmethod");
            switch (packagmethod) {
                case "A":
                    this.setVisibleCFields(view, false);
                    break;
                case "B":
                    this.setVisibleBFields(view, false);
                    break;
                case "C":
                    this.setVisibleAFields(view, false);
                    break;
                default:
                    this.setVisibleBFields(view, true);
                    this.setVisibleAFields(view, true);
                    this.setVisibleCFields(view, true);
                    break;
            }
        }
    }

    /**
     * 子路线行号改变事件
     *
     * @param newValue
     * @param view
     * @param model
     */
    private void headrouteidChanged(Object newValue, IFormView view, IDataModel model) {
        // Each branch shows the other two groups first and hides its own group last. This order
        // matters because the groups share keys and the last setVisible call on a key wins.
        Long headrouteid = (Long) newValue;
        DynamicObject transportroutes = (DynamicObject) model.getValue("yem_transportroutes");
        if (transportroutes == null) {
            return;
        }
        transportroutes = BusinessDataServiceHelper.loadSingle(transportroutes.getPkValue(), transportroutes.getDynamicObjectType().getName());
        DynamicObjectCollection ysxlEntry = transportroutes.getDynamicObjectCollection("yem_lg_xlgl_ysxl");
        for (DynamicObject ysxlRow : ysxlEntry) {
            if (ysxlRow.getLong("id") != headrouteid) {
                continue;
            }
            String packagmethod = ysxlRow.getString("yem_packagmethod");
            // Worked through the shared keys: C shows carriagenumber and casenumber, then hiding
            // the vehicle group hides casenumber again, leaving only carriagenumber visible. B
            // leaves both hidden, and A hides only carriagenumber.
            switch (packagmethod) {
                case "C":
                    this.setVisibleBFields(view, true);
                    this.setVisibleCFields(view, true);
                    this.setVisibleAFields(view, false);
                    break;
                case "B":
                    this.setVisibleAFields(view, true);
                    this.setVisibleCFields(view, true);
                    this.setVisibleBFields(view, false);
                    break;
                case "A":
                    this.setVisibleBFields(view, true);
                    this.setVisibleAFields(view, true);
                    this.setVisibleCFields(view, false);
                    break;
                default:
                    this.setVisibleBFields(view, true);
                    this.setVisibleAFields(view, true);
                    this.setVisibleCFields(view, true);
                    break;
            }
        }
    }

    /**
     * yem_casenumber also belongs to the B group, and yem_carriagenumber belongs to both B and C,
     * so the three groups overlap.
     */
    private void setVisibleAFields(IFormView view, boolean visible) {
        view.setVisible(visible, "yem_model", "yem_vehicle", "yem_billladingnumber",
                "yem_casenumber", "yem_driver", "yem_stackposition");
    }

    private void setVisibleBFields(IFormView view, boolean visible) {
        view.setVisible(visible, "yem_carriagenumber", "yem_casenumber");
    }

    private void setVisibleCFields(IFormView view, boolean visible) {
        view.setVisible(visible, "yem_carriagenumber");
    }

    /**
     * 运输路线改变事件
     */
    private void transportroutesChanged(Object newValue, IDataModel model) {
        // 清除运输详情内容
        this.getModel().deleteEntryData("yem_carriage");
        // The transport detail entry above is cleared on every route change, including clearing
        // the route.
        DynamicObject transportroutes = (DynamicObject) newValue;
        // Clearing the route resets the mileage entry, route type, route id and sub-route id, with
        // both ids set to zero rather than null.
        if (YEM.isEmpty(transportroutes)) {
            model.deleteEntryData("yem_lg_wlwt_lx");
            // 运输路线
            model.setValue("yem_transportrouteid", BigDecimal.ZERO);
            // 重/空车
            model.setValue("yem_routetype", null);
            // 子路线id
            model.setValue("yem_headrouteid", BigDecimal.ZERO);
            return;
        }
        // The full route is reloaded so its sub-route entry can be read.
        transportroutes = BusinessDataServiceHelper.loadSingle(transportroutes.getPkValue(), transportroutes.getDynamicObjectType().getName());
        // yem_transportrouteid is set here only for an empty-vehicle bill. For a continuing bill,
        // the source bill loaded by yem_sourcebillid supplies the route and sub-route it ended on,
        // and these decide whether this bill resumes that route.
        Long corelogisticsid = (Long) model.getValue("yem_corelogisticsid");
        Long srclogisticsid = (Long) model.getValue("yem_sourcebillid");
        long srcTransportroutesId = 0, srcHeadrouteId = 0;
        long transportroutesId = transportroutes.getLong("id");
        if (corelogisticsid == 0) {
            model.setValue("yem_transportrouteid", transportroutesId);
        } else {
            QFilter filter = new QFilter("id", "=", srclogisticsid);
            DynamicObject srcLogistics = BusinessDataServiceHelper.loadSingle("yem_lg_logistics", "yem_transportroutes, yem_headrouteid", filter.toArray());
            DynamicObject srcTransportroutes = srcLogistics.getDynamicObject("yem_transportroutes");
            srcTransportroutesId = srcTransportroutes.getLong("id");
            srcHeadrouteId = srcLogistics.getLong("yem_headrouteid");
        }
        // 运输路线的子路线分录
        DynamicObjectCollection ysxlEntry = transportroutes.getDynamicObjectCollection("yem_lg_xlgl_ysxl");
        // An empty vehicle, or a route different from the source's, starts at the first sub-route
        // row. get(0) needs at least one sub-route, and the passing point is written as 'origin -
        // destination'.
        if (corelogisticsid == 0 || transportroutesId != srcTransportroutesId) {
            // 当其为空车或者换了运输路线的情况下 只定位到起始点
            DynamicObject oneYsxlRow = ysxlEntry.get(0);
            String originlocats = oneYsxlRow.getString("yem_originlocats");
            String destinations = oneYsxlRow.getString("yem_destinations");
            // 经过地点
            model.setValue("yem_passingpoint", originlocats + " - " + destinations);
            // 子路线id
            model.setValue("yem_headrouteid", oneYsxlRow.getLong("id"));
        } else {
            // 定位到源单子路线的下一条子路线
            boolean sign = false;
            // On the same route as the source, the loop raises sign on the source's sub-route and
            // takes the row after it. With sub-routes r1, r2 and r3 and a source ending on r2,
            // yem_headrouteid becomes r3's id. If the source row is the last one, a tip is shown
            // and the route field is cleared; if the source sub-route is not found, no sub-route
            // is set.
            for (DynamicObject ysxlRow : ysxlEntry) {
                if (sign) {
                    model.setValue("yem_headrouteid", ysxlRow.getLong("id"));
                    String originlocats = ysxlRow.getString("yem_originlocats");
                    String destinations = ysxlRow.getString("yem_destinations");
                    model.setValue("yem_passingpoint", originlocats + " - " + destinations);
                    // 取到下一条子路线后跳出循环
                    break;
                }
                if (srcHeadrouteId == ysxlRow.getLong("id")) {
                    sign = true;
                    // 如果源单子路线id是ysxlEntry中最后一行id
                    if (ysxlEntry.size() == ysxlEntry.indexOf(ysxlRow) + 1) {
                        this.getView().showTipNotification("该路线行程已结束请重新选择！");
                        model.setValue("yem_transportroutes", null);
                    }
                }
            }
        }
        // 重/空车
        model.setValue("yem_routetype", transportroutes.getString("yem_routetype"));
        // 里程维护
        // 追加方式赋值 当选择物流路线类别后 物流运输中转详情-里程维护将数据带到里程维护页签下
        // 清空物流单上里程信息
        this.getModel().deleteEntryData("yem_lg_wlwt_lx");
        // One mileage row is created per sub-route, in sub-route order. Each grid column not
        // excluded below is copied from the sub-route property with the same key, so column keys
        // must match property names on the sub-route row.
        for (DynamicObject ysxlRow : ysxlEntry) {
            int row = this.getView().getModel().createNewEntryRow("yem_lg_wlwt_lx");
            EntryGrid entry = this.getControl("yem_lg_wlwt_lx");
            entry.setPageIndex(1);
            List<FieldEdit> fieldEdits = entry.getFieldEdits();
            for (FieldEdit fieldEdit : fieldEdits) {
                String fieldKey = fieldEdit.getKey();
                if (!"yem_pricingscope".equals(fieldKey) && !"yem_remarklx".equals(fieldKey) && !"yem_routeid".equals(fieldKey)
                        && !"yem_isreplace".equals(fieldKey) && !"yem_isfinish".equals(fieldKey)) {
                    this.getModel().setValue(fieldKey, ysxlRow.get(fieldKey), row);
                }
                // yem_routeid takes the sub-route row id; the replace-route dialog compares this
                // value with completed sub-route ids.
                if ("yem_routeid".equals(fieldKey)) {
                    this.getModel().setValue(fieldKey, ysxlRow.getLong("id"), row);
                }
            }
        }
        // 更新视图
        this.getView().updateView();
    }

    /**
     * Opens dynamicform as a modal add-new dialog titled dynamicname. The button key goes both
     * into custom param 'button' and into the close callback's action id. The dialog also receives
     * 'contents', the track points of the current sub-route, and 'existPoints', the points already
     * recorded in yem_carriage.
     */
    private void dialogbox(String dynamicform, final String button, String dynamicname) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCaption(dynamicname);
        //设置弹出页面打开方式为新增
        showParameter.setStatus(OperationStatus.ADDNEW);
        //设置弹出页面打开方式为模态，和在列表界面弹出的表单一样不能操作背后的列表界面。
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        //设置自定义参数和值
        showParameter.setCustomParams(new HashMap<String, Object>() {{
            put("button", button);
            put("data", 0L);
        }});
        //设置弹出表单的id
        showParameter.setFormId(dynamicform);
        showParameter.setCloseCallBack(new CloseCallBack(this, button));
        //获取当前界面选择路线
        DynamicObject yem_lg_linemanage = BusinessDataServiceHelper.loadSingle(this.getModel().getValue("yem_transportrouteid"), "yem_lg_linemanage");
        DynamicObjectCollection yem_lg_xlgl_ysxl = yem_lg_linemanage.getDynamicObjectCollection("yem_lg_xlgl_ysxl");
        String yem_headrouteid = this.getModel().getValue("yem_headrouteid").toString();
        List<String> contents = new ArrayList<>();
        for (DynamicObject yem_linemanage : yem_lg_xlgl_ysxl) {
            if (yem_linemanage.get("id").toString().equals(yem_headrouteid)) {
                DynamicObjectCollection yem_trackpoints = yem_linemanage.getDynamicObjectCollection("yem_trackpoint");
                for (DynamicObject yemTrackpoint : yem_trackpoints) {
                    // Property index 1 of each track-point row is read as a base-data object and
                    // its name is collected. 'contents' is set only when a sub-route row matches,
                    // so with no match the dialog gets no 'contents' param.
                    DynamicObject dynamicObject = yemTrackpoint.getDynamicObject(1);
                    contents.add(dynamicObject.getString("name"));
                }
                showParameter.setCustomParam("contents", contents);
            }
        }
        //当前界面已经登记的点位
        List<String> existPoints = new ArrayList<>();
        DynamicObjectCollection yem_Carriage = (DynamicObjectCollection) this.getModel().getValue("yem_carriage");
        // Property index 2 of each carriage row gives the registered point, so this depends on the
        // entry's property order.
        yem_Carriage.forEach(item -> existPoints.add(item.getString(2)));
        showParameter.setCustomParam("existPoints", existPoints);
        //打开弹出页面
        this.getView().showForm(showParameter);
    }
}
