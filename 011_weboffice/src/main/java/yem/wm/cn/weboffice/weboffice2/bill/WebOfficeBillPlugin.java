/*
 * Drives the WebOffice document features on a business bill form. It shows or hides the template
 * controls according to the enabled yem_webofficemodel2 records for this bill, and limits the
 * yem_weboffice picker to the chosen model type and this bill. It keeps the yem_webofficedyfields
 * dynamic-field tree entry in step through WebOfficeUtil. The print and config operations go
 * through showWebOffice. In display type A it opens the editor directly; otherwise it opens the
 * yem_webofficemodelselect2 modal, whose close callback reaches selectWebOffice. Each path saves
 * the bill before building a WebOfficeParam and stops with a message if the save fails;
 * showWebOffice saves only in edit or add-new status.
 */
package yem.wm.cn.weboffice.weboffice2.bill;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.YEM;
import yem.wm.cn.weboffice.utils.WebOfficeShowHelper;
import yem.wm.cn.weboffice.weboffice2.common.WebOfficeParam;
import yem.wm.cn.weboffice.weboffice2.common.wo.BasedataWO;
import yem.wm.cn.weboffice.weboffice2.common.wo.EntityWO;
import yem.wm.cn.weboffice.weboffice2.utils.WebOfficeUtil;

public class WebOfficeBillPlugin extends AbstractBillPlugIn implements Plugin, BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Clicks on yem_fieldinput_d are routed to click(), which opens the dynamic field input.
        this.addClickListeners("yem_fieldinput_d");

        BasedataEdit weboffice = this.getView().getControl("yem_weboffice");
        // The listener is attached only when the form actually has a yem_weboffice control, so the
        // plugin also runs on bills without one.
        if (weboffice != null)
            weboffice.addBeforeF7SelectListener(this);
    }

    /**
     * 基础资料弹窗时，过滤数据
     *
     * @param e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
        String name = e.getProperty().getName();

        // Only the template picker is filtered; other base data fields open with their default
        // list.
        if ("yem_weboffice".equals(name)) {
            DynamicObject type = (DynamicObject) model.getValue("yem_modeltype");

            if (type != null) {
                DynamicObject dataEntity = model.getDataEntity(true);
                DynamicObjectType dynamicObjectType = dataEntity.getDynamicObjectType();
                String entityKey = dynamicObjectType.getName();

                // Both filters are added together, so the list shows only templates of the
                // selected model type that are also bound to this bill's entity key.
                QFilter qFilter = new QFilter("yem_modeltype", "=", type.getPkValue());
                QFilter qFilter1 = new QFilter("yem_bill", "=", entityKey);

                formShowParameter.getListFilterParameter().getQFilters().add(qFilter);
                formShowParameter.getListFilterParameter().getQFilters().add(qFilter1);
            } else {
                this.getView().showTipNotification("请先选择合同模板类型。");
                // Cancelling the event stops the list from opening until a model type is chosen.
                e.setCancel(true);
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);


        // Order matters: webOfficeVisibleInit sets all six WebOffice controls, and
        // webOfficeVisibleFileds runs last, so its result for yem_modeltype and yem_weboffice
        // overrides the first one.
        this.webOfficeVisibleInit();
        this.webOfficeEnableInit();
        this.webOfficeVisibleFileds();
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // Only the first change's row index is used; for header fields this is the index reported
        // by the change set.
        int rowIndex = changeData[0].getRowIndex();

        switch (key) {
            case "yem_weboffice":
                // 动态字段页签中，文本框的值选择
                WebOfficeUtil.webofficeTplSelect(this, false, rowIndex, null);

                // Re-runs so the dynamic-field tree is expanded again after the entry has been
                // rebuilt.
                this.webOfficeEnableInit();
                break;
            case "yem_fieldinput_d":
                // 基础资料的赋值
                WebOfficeUtil.webofficeTplSelect(this, true, rowIndex, null);
                break;
            default:
                break;
        }
    }


    /**
     * 遍历动态字段分录，并展开树形分录
     */
    private void webOfficeEnableInit() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectType dynamicObjectType = dataEntity.getDynamicObjectType();
        // The entry is looked up only when the bill's entity type declares yem_webofficedyfields,
        // so bills without it skip the whole method.
        if (dynamicObjectType.getProperties().containsKey("yem_webofficedyfields")) {
            DynamicObjectCollection entry = model.getEntryEntity("yem_webofficedyfields");
            for (int i = 0; i < entry.size(); i++) {
                DynamicObject row = entry.get(i);
                // Rows with an empty mark JSON are skipped before EntityWO.get is called.
                String markJson = row.getString("yem_markjson_d_tag");

                if (StringUtils.isNotEmpty(markJson)) {
                    EntityWO entityWO = EntityWO.get(markJson);
                    if (entityWO instanceof BasedataWO || entityWO.isDynamic()) {
                    }

                }
            }

            TreeEntryGrid treeEntryGrid = this.getControl("yem_webofficedyfields");
            // setCollapse(false) expands the tree entry so all dynamic field rows are visible.
            treeEntryGrid.setCollapse(false);
        }
    }

    /**
     * 单据界面加载的时候，根据当前单据是否设置了已启用的模板，决定相关控件的显示和隐藏
     */
    private void webOfficeVisibleInit() {
        String[] webOfficeCtrlKeys = new String[]{"yem_webofficetabpage", "yem_webofficeflex", "yem_modeltype", "yem_weboffice", "yem_webofficedyfields", "yem_webofficeprint"};
        IFormView view = this.getView();

        // 单据数据模型
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        DynamicObjectType dynamicObjectType = dataEntity.getDynamicObjectType();
        String entityKey = dynamicObjectType.getName(); // 单据对应关键词
        // The filter matches on the runtime entity type name of the loaded data, not on the form
        // id.
        QFilter qFilter = new QFilter("yem_bill", "=", entityKey);
        // Only records with enable "1" and status "C" count as bound templates.
        qFilter.and("enable", "=", "1");
        qFilter.and("status", "=", "C");

        // 寻找已经启用的签章-单据模型对应关系单据
        DynamicObject modelBill = BusinessDataServiceHelper.loadSingleFromCache("yem_webofficemodel2", qFilter.toArray());
        // If no such record is found, every listed control, including the tab page and print
        // button, is hidden.
        view.setVisible(modelBill != null, webOfficeCtrlKeys);
    }


    private void webOfficeVisibleFileds() {
        String[] webOfficeCtrlKeys = new String[]{"yem_modeltype", "yem_weboffice"};
        IFormView view = this.getView();
        // This uses view.getEntityId() as the bill key, and loads only id and yem_displaytype.
        QFilter qFilter = new QFilter("yem_bill", "=", view.getEntityId());
        qFilter.and("enable", "=", "1");
        qFilter.and("status", "=", "C");
        DynamicObject[] modelBill = BusinessDataServiceHelper.load("yem_webofficemodel2", "id,yem_displaytype", qFilter.toArray());

        // 获取签章模型中，与当前单据对应的是否可以有多个模板的设置情况
        // yem_displaytype中A代表单对单，其他为单对多
        List<String> displaytype = Arrays.stream(modelBill)
                .filter(x -> YEM.isNotEmpty(x.getString("yem_displaytype")))
                .map(x -> x.getString("yem_displaytype"))
                .distinct()
                .collect(Collectors.toList());

        // Visible when the distinct types are exactly ["A"], or when the list is empty. For
        // example, types A and A give ["A"] and show the fields; A and B hide them; no enabled
        // records also give visible.
        view.setVisible(((displaytype.size() == 1 && displaytype.get(0).equals("A")) || displaytype.size() == 0),webOfficeCtrlKeys);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "yem_fieldinput_d":
                // The trailing true matches the flag passed to dynamicFieldCallBack, which later
                // receives the result of this input form.
                WebOfficeUtil.dynamicFieldInput(this, key, "yem_webofficedyfields", "yem_markjson_d_tag", "yem_fieldinput_d", "yem_basedatatype_d", true);
                break;
            default:
                break;
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        if (actionId != null) {
            switch (actionId) {
                case "yem_webofficemodelselect2":
                case "yem_allweboffice":
                    // Closing either template form reloads the bill so changes made there show up.
                    this.getView().invokeOperation("refresh");
                    break;

                case "yem_fieldinput_d":
                case "webofficeop_d":
                    // 字段设置界面回传数据
                    WebOfficeUtil.dynamicFieldCallBack(this, event, "yem_webofficedyfields", "yem_markjson_d_tag", "yem_fieldinput_d", true);
                    // The tree is expanded again because the callback may have changed the entry
                    // rows.
                    this.webOfficeEnableInit();
                    break;

                case "yem_webofficemodelselect":
                    // This action id comes from the modal opened in the multi-template branch of
                    // showWebOffice.
                    this.selectWebOffice(event);
                    break;
                default:
                    break;
            }
        }
    }

    private void selectWebOffice(ClosedCallBackEvent event) {
        // The returned map must carry webofficeid and a Boolean isEdit; isEdit is unboxed by the
        // cast when building the parameter.
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        if (returnData != null) {
            this.getModel().setValue("yem_weboffice", returnData.get("webofficeid"));
            DynamicObject webofficeTpl = BusinessDataServiceHelper.loadSingleFromCache(returnData.get("webofficeid"), "yem_webofficemodel2");

            // The model type is copied from the chosen template so the yem_weboffice picker filter
            // stays consistent with it.
            this.getModel().setValue("yem_modeltype", webofficeTpl.getDynamicObject("yem_modeltype"));
            // 动态字段页签中，文本框的值选择
            WebOfficeUtil.webofficeTplSelect(this, false, 0, null);
            this.webOfficeEnableInit();

            // The save happens after the template fields are set, so the chosen template is stored
            // with the bill. If it fails, the model keeps the new values but the editor is not
            // opened.
            OperationResult result = this.getView().invokeOperation("save", YEM.getOptionNoMsg());
            if (!result.isSuccess()) {
                this.getView().showMessage("自动保存失败，请先保存单据。原因：" + YEM.getOpMsg(result));
                return;
            }

            DynamicObject bill = this.getModel().getDataEntity(true);
            long billId = bill.getLong("id");
            String billKey = bill.getDynamicObjectType().getName(); // 单据对应关键词
            String pageId = this.getView().getPageId();

            // 直接跳出签章页面
            WebOfficeParam webOfficeParam = new WebOfficeParam(webofficeTpl.getLong("id"), billKey, billId, pageId, (boolean) returnData.get("isEdit"));
            WebOfficeShowHelper.showEditForm(this, webOfficeParam);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        switch (key) {
            case "webofficeop_d":
                // 动态字段页签中，文本框的值选择
                WebOfficeUtil.dynamicFieldInput(this, key, "yem_webofficedyfields", "yem_markjson_d_tag", "yem_fieldinput_d", "yem_basedatatype_d", true);
                break;
            case "webofficeop_c":
                // 清空当前行的“值选择”
                int rowIndex = this.getModel().getEntryCurrentRowIndex("yem_webofficedyfields");
                // Only the current row of the dynamic-field entry is cleared; other rows keep
                // their values.
                this.getModel().setValue("yem_fieldinput_d", "", rowIndex);
                break;
            case "webofficeprint":
                // Print opens the document read-only, config opens it for editing.
                this.showWebOffice(false);
                break;
            case "webofficeconfig":
                this.showWebOffice(true);
                break;
            default:
                break;
        }
    }

    /**
     * @param isEdit 是否编辑模式打开文档
     */
    private void showWebOffice(boolean isEdit) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        QFilter qFilter = new QFilter("yem_bill", "=", view.getEntityId());
        qFilter.and("enable", "=", "1");
        qFilter.and("status", "=", "C");
        DynamicObject[] modelBill = BusinessDataServiceHelper.load("yem_webofficemodel2", "id,yem_displaytype", qFilter.toArray());

        // 获取签章模型中，与当前单据对应的是否可以有多个模板的设置情况
        // yem_displaytype中A代表单对单，其他为单对多
        List<String> displaytype = Arrays.stream(modelBill)
                .map(x -> x.getString("yem_displaytype"))
                .distinct()
                .collect(Collectors.toList());

        if (displaytype.size() != 1) {
            view.showTipNotification("此单据关联的模板显示形式不统一，请检查。");
            return;
        }

        DynamicObject bill = this.getModel().getDataEntity(true);
        // Read before the auto-save below; it is read again after the save so the editor receives
        // the persisted id.
        long billId = bill.getLong("id");
        String billKey = bill.getDynamicObjectType().getName(); // 单据对应关键词
        String pageId = this.getView().getPageId();

        // Type A means one template per bill, so the template already chosen in yem_weboffice is
        // used.
        if ("A".equals(displaytype.get(0))) {
            // 单对单模式，直接跳出签章页面
            DynamicObject webofficeTpl = (DynamicObject) model.getValue("yem_weboffice");
            if (webofficeTpl == null) {
                view.showTipNotification("请先选择模板！");
                return;
            }

            // A template with no bound bill is rejected before any save is attempted.
            DynamicObject entity = webofficeTpl.getDynamicObject("yem_bill");
            if (entity == null) {
                view.showTipNotification("模板未关联单据，请检查。");
                return;
            }

            BillShowParameter billShowParameter = (BillShowParameter) view.getFormShowParameter();
            BillOperationStatus billStatus = billShowParameter.getBillStatus();
            // In view status no save is attempted, and the loaded id is used as it is.
            if (billStatus == BillOperationStatus.EDIT || billStatus == BillOperationStatus.ADDNEW) {
                OperationResult result = this.getView().invokeOperation("save", YEM.getOptionNoMsg());
                if (!result.isSuccess()) {
                    this.getView().showMessage("自动保存失败，请先保存单据。原因：" + YEM.getOpMsg(result));
                    return;
                }
            }
            billId = this.getModel().getDataEntity(true).getLong("id");

            WebOfficeParam webOfficeParam = new WebOfficeParam(webofficeTpl.getLong("id"), billKey, billId, pageId, isEdit);
            WebOfficeShowHelper.showEditForm(this, webOfficeParam);
        } else {
            // 单对多模式，跳转到模板信息界面进行选择
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("yem_webofficemodelselect2");
            Map<String, Object> customParams = new HashMap<>();
            // The selection form receives the bill key and mode. It returns webofficeid and
            // isEdit, which selectWebOffice reads.
            customParams.put("yem_bill", billKey);
            customParams.put("isEdit", isEdit);
            showParameter.setCustomParams(customParams);

            CloseCallBack callBack = new CloseCallBack(this, "yem_webofficemodelselect");
            showParameter.setCloseCallBack(callBack);
            view.showForm(showParameter);
        }
    }
}
