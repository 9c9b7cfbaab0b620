/*
 * Tests a formula scheme against a stored bill. When opened from a parent form, it copies the
 * parent's data names, bill form and primary key. The user then picks a bill of that bill form in
 * a list dialog, and its close callback stores the bill number and id. "yem_math" then loads that
 * bill, evaluates the scheme through CalculationUtil.loadDataMap, and replaces the entry rows with
 * one name and value row per map entry. Without both a bill form and a bill id, the calculation
 * only shows a tip.
 */
package yem.wm.cn.common.module.calculation.dynamic;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.wm.cn.common.module.calculation.utils.CalculationUtil;

/**
 * * 公式测试
 */
public class FormulaTestFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("yem_math", "yem_billno");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        IFormView parentView = view.getParentView();
        // Prefilling needs the opener's data; with no parent view the form starts empty.
        if (parentView != null) {
            IDataModel parentModel = parentView.getModel();
            // 数据初始化
            DynamicObject dataEntity = parentModel.getDataEntity(true);
            DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("yem_cn_gsfa_gspz");
            // There is one entry row per parent configuration row, carrying only its data name, so
            // the names to be filled are visible before any values exist.
            for (DynamicObject row : entry) {
                int index = model.createNewEntryRow("yem_entryentity");
                model.setValue("yem_dataname", row.getString("yem_dataname"), index);
            }
            model.setValue("yem_billform", dataEntity.get("yem_billform"));
            // The parent's primary key is stored in the formula scheme reference, which mathClick
            // later reads back as a DynamicObject.
            model.setValue("yem_formulasettings", dataEntity.getPkValue());
        }
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "yem_math":
                this.mathClick();
                break;
            case "yem_billno":
                this.billnoClick(key);
                break;
        }
    }

    /**
     * * 计算
     */
    private void mathClick() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObject formula = (DynamicObject) model.getValue("yem_formulasettings");
        DynamicObject billForm = (DynamicObject) model.getValue("yem_billform");
        long billId = (long) model.getValue("yem_billid");
        if (billForm == null || billId == 0) {
            view.showTipNotification("请先选择单据。");
            return;
        }
        if (formula != null) {
            String entityKey = billForm.getString("number");
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, entityKey);
            Map<String, Object> dataMap = CalculationUtil.loadDataMap(formula, bill, true);
            // Existing rows are cleared, including the name-only rows created at startup, so the
            // result shows exactly one row per map entry in the map's iteration order.
            model.deleteEntryData("yem_entryentity");
            for (Map.Entry<String, Object> mapEntry : dataMap.entrySet()) {
                String mapKey = mapEntry.getKey();
                Object mapValue = mapEntry.getValue();
                String fieldValue = CalculationUtil.parseString(mapValue);
                int index = model.createNewEntryRow("yem_entryentity");
                model.setValue("yem_dataname", mapKey, index);
                model.setValue("yem_datavalue", fieldValue, index);
            }
        }
    }

    private void billnoClick(String key) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObject billForm = (DynamicObject) model.getValue("yem_billform");
        // With no bill form chosen the button does nothing, since the list to open is that bill
        // form's own list.
        if (billForm != null) {
            // The control key "yem_billno" becomes the callback action id, which closedCallBack
            // matches to route the selection to billnoCallBack.
            ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(billForm.getString("number"), false, 0);
            listShowParameter.setCloseCallBack(new CloseCallBack(this, key));
            view.showForm(listShowParameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        // A null action id is skipped because a switch on a null String would throw.
        if (actionId != null) {
            switch (actionId) {
                case "yem_billno":
                    this.billnoCallBack(returnData);
                    break;
            }
        }
    }

    /**
     * * billno callback
     * @param returnData 返回对象
     */
    private void billnoCallBack(Object returnData) {
        IDataModel model = this.getModel();
        // Any other return value, including null, leaves the bill number and id unchanged; when
        // several rows come back, only the first is used.
        if (returnData instanceof ListSelectedRowCollection) {
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
            if (!selectedRows.isEmpty()) {
                ListSelectedRow selectedRow = selectedRows.get(0);
                model.setValue("yem_billno", selectedRow.getBillNo());
                model.setValue("yem_billid", selectedRow.getPrimaryKeyValue());
            }
        }
    }
}
