/*
 * Drives the formula scheme bill, where each row of entry "yem_cn_gsfa_gspz" holds a data source
 * code, a logic value, a description and a data name. The "yem_logic" button opens an editor
 * chosen by the row's data source. closedCallBack routes that editor's result, under action id
 * "yem_logic", to logicCallBack, which writes it back into the same current row. Changing the bill
 * form or a row's data source clears logic and description that no longer fit. The toolbar item
 * "yem_test" saves the bill and opens the formula test form, which reads this bill through its
 * parent view.
 */
package yem.wm.cn.common.module.calculation.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

import yem.base.common.de.meta.utils.MetaPropertyHelper;
import yem.base.common.de.utils.ShowFormUtil;
import yem.base.common.utils.YEM;

/**
 * * 公式设置单
 */
public class FormulaSettingsBillPlugin extends AbstractBillPlugIn implements Plugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("yem_logic");
        this.addItemClickListeners("yem_advcontoolbarap");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        ChangeData[] changeSet = e.getChangeSet();
        int rowIndex = changeSet[0].getRowIndex();
        IDataModel model = this.getModel();
        String key = e.getProperty().getName();
        switch (key) {
            // Only rows with data source "A" are cleared, because their logic is a field key of
            // the bill form just replaced; the other kinds of logic are kept.
            case "yem_billform":
                // 公式清空
                DynamicObjectCollection entry = model.getEntryEntity("yem_cn_gsfa_gspz");
                for (int i = 0; i < entry.size(); i++) {
                    DynamicObject row = entry.get(i);
                    String datasource = row.getString("yem_datasource");
                    if ("A".equals(datasource)) {
                        model.setValue("yem_logic", "", i);
                        model.setValue("yem_desc", "", i);
                    }
                }
                break;
            case "yem_datasource":
                // A new data source means the old logic belongs to a different editor, so that
                // row's logic and description are reset.
                model.setValue("yem_logic", "", rowIndex);
                model.setValue("yem_desc", "", rowIndex);
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "yem_logic":
                this.logicClick(key);
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "yem_test":
                this.testClick();
                break;
        }
    }

    /**
     * * 公式测试
     */
    private void testClick() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObject billForm = (DynamicObject) model.getValue("yem_billform");
        if (billForm == null) {
            view.showTipNotification("请先选择适用单据。");
            return;
        }
        // 自动保存
        OperationResult result = view.invokeOperation("save", YEM.getOptionNoMsg());
        if (result.isSuccess()) {
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setStatus(OperationStatus.EDIT);
            // The test form is opened modal with no custom parameters, because it reads everything
            // from this view as its parent.
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setFormId("yem_cn_formulatest");
            view.showForm(showParameter);
        } else {
            // On failure the reason from the operation result is shown and the test form is not
            // opened.
            view.showTipNotification("自动保存失败，原因：" + YEM.getOpMsg(result));
        }
    }

    /**
     * * 公式编辑
     *
     * @param key btn key
     */
    private void logicClick(String key) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // All values come from the entry's current row, and logicCallBack reads the current row
        // again later, so the result lands in whichever row is current when the editor closes.
        int rowIndex = model.getEntryCurrentRowIndex("yem_cn_gsfa_gspz");
        String datasource = (String) model.getValue("yem_datasource", rowIndex);
        String logic = (String) model.getValue("yem_logic", rowIndex);
        String desc = (String) model.getValue("yem_desc", rowIndex);
        // The bill form is required for every data source, even though only "A" uses its number
        // here.
        DynamicObject billForm = MetaPropertyHelper.getAndCheckF7Value(view, "yem_billform");
        if (billForm == null) {
            return;
        }
        switch (datasource) {
            case "A":
                // Data source A picks a field of the bill form's entity; the callback receives the
                // chosen field key as a String.
                ShowFormUtil.selectField(this, key, billForm.getString("number"));
                break;
            // Data source B opens the formula edit dialog, seeded with the current logic through
            // custom parameter "yem_formula", which returns its data entity.
            case "B":
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setFormId("yem_cn_formulaedit");
                showParameter.setCustomParam("yem_formula", logic);
                showParameter.setCloseCallBack(new CloseCallBack(this, key));
                view.showForm(showParameter);
                break;
            case "C":
                // Data source C edits a plugin value together with its description; the callback
                // expects a data entity with "yem_plugin" and "yem_desc".
                ShowFormUtil.editPlugin(this, key, logic, desc);
                break;
            case "D":
                // Data source D edits free text; the callback expects a String.
                ShowFormUtil.editText(this, key, logic);
                break;
            // Other codes open nothing.
            default:
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if (actionId != null) {
            switch (actionId) {
                case "yem_logic":
                    this.logicCallBack(returnData);
                    break;
            }
        }
    }

    /**
     * * logic callback event implement
     *
     * @param returnData return data obj
     */
    private void logicCallBack(Object returnData) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        int rowIndex = model.getEntryCurrentRowIndex("yem_cn_gsfa_gspz");
        String datasource = (String) model.getValue("yem_datasource", rowIndex);
        switch (datasource) {
            case "A":
                // Each branch checks the return type first, so an editor closed without a result,
                // which returns null, changes nothing.
                if (returnData instanceof String) {
                    DynamicObject billForm = MetaPropertyHelper.getAndCheckF7Value(view, "yem_billform");
                    if (billForm == null) {
                        return;
                    }
                    String fieldKey = (String) returnData;
                    // The field's display name fills data name and description only where they are
                    // still empty, so names the user typed are kept.
                    String entityLangName = MetaPropertyHelper.getEntityLangName(billForm.getString("id"), fieldKey);
                    model.setValue("yem_logic", fieldKey, rowIndex);
                    String dataName = (String) model.getValue("yem_dataname", rowIndex);
                    if (StringUtils.isEmpty(dataName)) {
                        model.setValue("yem_dataname", entityLangName, rowIndex);
                    }
                    String desc = (String) model.getValue("yem_desc", rowIndex);
                    if (StringUtils.isEmpty(desc)) {
                        model.setValue("yem_desc", entityLangName, rowIndex);
                    }
                }
                break;
            case "B":
                if (returnData instanceof DynamicObject) {
                    DynamicObject data = (DynamicObject) returnData;
                    model.setValue("yem_logic", data.get("yem_formula"), rowIndex);
                }
                break;
            case "C":
                if (returnData instanceof DynamicObject) {
                    DynamicObject data = (DynamicObject) returnData;
                    model.setValue("yem_logic", data.get("yem_plugin"), rowIndex);
                    model.setValue("yem_desc", data.get("yem_desc"), rowIndex);
                }
                break;
            case "D":
                if (returnData instanceof String) {
                    model.setValue("yem_logic", returnData, rowIndex);
                }
                break;
        }
    }

}
