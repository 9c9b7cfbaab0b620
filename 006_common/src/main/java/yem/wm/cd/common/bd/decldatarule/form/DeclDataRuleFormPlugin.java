/*
 * Fills the mapping rows of the rule entry by letting the user pick fields from metadata
 * selectors. A click on the decl field, swin field or decl prop control opens a selector over one
 * of three sources: the bill chosen in yem_bill, the fixed yem_ca_cusdec bill, or the base data
 * type behind the row's decl field. No entry restriction is passed to these selectors.
 * closedCallBack forwards each selector result to a FieldSelectHelper built around this plugin.
 * propertyChanged empties dependent columns when a key field is cleared.
 */
package yem.wm.cd.common.bd.decldatarule.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import yem.base.common.de.meta.utils.MetaPropertyHelper;
import yem.base.common.utils.YEM;
import yem.wm.customs.common.utils.FieldSelectHandler;
import yem.wm.customs.common.utils.FieldSelectHelper;
import yem.wm.customs.common.utils.MetaDataUtils;

/**
 * @ClassName: DeclDataRuleFormPlugin
 */
public class DeclDataRuleFormPlugin extends AbstractBillPlugIn implements FieldSelectHandler {

    private final Log log = LogFactory.getLog(this.getClass());
    /**
     * Built with this plugin as its FieldSelectHandler, which gives the helper access to
     * getEntryKey and updateModelValues.
     */
    private final FieldSelectHelper fieldSelectHelper = new FieldSelectHelper(this);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 为配置的字段添加点击事件
        addClickListeners("yem_decl_field", "yem_swin_field", "yem_decl_prop");
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        Control source = (Control) e.getSource();
        String key = source.getKey();
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // 获取业务对象
        DynamicObject bill = (DynamicObject) model.getValue("yem_bill");
        // Each selector needs the chosen business object's number, so nothing opens while yem_bill
        // is empty or lacks a primary key.
        if (bill == null || YEM.isEmpty(bill.getPkValue())) {
            view.showErrorNotification("请选择业务对象！");
            return;
        }
        // 获取业务对象元数据
        String fromBill = bill.getString("number");
        String toBill = "yem_ca_cusdec";
        // 获取当前行的索引
        int idx = model.getEntryCurrentRowIndex(getEntryKey());
        if ("yem_decl_field".equals(key)) {
            String afterName = (String) model.getValue("yem_swin_field", idx);
            // The selector spans every field of the source bill; the flag tells it whether the
            // swin field on the same row is still empty.
            MetaPropertyHelper.showPropertySelect(this, key, fromBill, YEM.isEmpty(afterName));
        }
        if ("yem_swin_field".equals(key)) {
            String beforeName = (String) model.getValue("yem_decl_field", idx);
            MetaPropertyHelper.showPropertySelect(this, key, toBill, YEM.isEmpty(beforeName));
        }
        if ("yem_decl_prop".equals(key)) {
            String field = (String) model.getValue("yem_decl_field", idx);
            // The prop selector needs the decl field first, because the base data type is resolved
            // from it.
            if (YEM.isEmpty(field)) {
                view.showErrorNotification("请选择字段标识！");
                return;
            }
            String datatype = (String) model.getValue("yem_decl_type");
            // Only base data types lead to a selector; any other type ends with the error
            // notification.
            if (MetaDataUtils.isBaseData(datatype)) {
                String baseDataType = MetaDataUtils.getBaseDataType(fromBill, field);
                MetaPropertyHelper.showPropertySelect(this, key, baseDataType, false);
            } else {
                view.showErrorNotification("仅支持基础资料！");
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();

        if ("yem_decl_field".equals(actionId)) {
            // The prefix decl or swin lets updateModelValues build keys such as yem_swin_name for
            // the matching side.
            fieldSelectHelper.handleClosedCallBack(actionId, returnData, this.getModel(), "decl");
        }
        if ("yem_swin_field".equals(actionId)) {
            fieldSelectHelper.handleClosedCallBack(actionId, returnData, this.getModel(), "swin");
        }
        if ("yem_decl_prop".equals(actionId)) {
            // The text null is given here as a string; the prop branch of updateModelValues
            // ignores middleField.
            fieldSelectHelper.handleClosedCallBack(actionId, returnData, this.getModel(), "null");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // The row to clear is taken from the first change in the set only.
        ChangeData changeData = e.getChangeSet()[0];
        IDataModel model = this.getModel();
        int rowIndex = changeData.getRowIndex();
        Object value = changeData.getNewValue();

        if ("yem_decl_field".equals(name) && YEM.isEmpty(value)) {
            model.setValue("yem_decl_name", null, rowIndex);
            model.setValue("yem_decl_type", null, rowIndex);
            model.setValue("yem_decl_prop", null, rowIndex);
        }
        // Emptying a swin field also empties its name, type and prop on that row, so stale details
        // do not remain.
        if ("yem_swin_field".equals(name) && YEM.isEmpty(value)) {
            model.setValue("yem_swin_name", null, rowIndex);
            model.setValue("yem_swin_type", null, rowIndex);
            model.setValue("yem_swin_prop", null, rowIndex);
        }
        if ("yem_decl_prop".equals(name) && YEM.isEmpty(value)) {
            model.setValue("yem_decl_propname", null, rowIndex);
        }
    }

    /**
     * Key of the rule entry whose current row the click handler works on.
     */
    public String getEntryKey() {
        return "yem_cd_bgdsjppgz_ppgz";
    }

    public void updateModelValues(IDataModel model, DynamicObject dynamicObject, String middleField, int idx, String actionId) {
        String number = dynamicObject.getString("yem_number");
        String name = dynamicObject.getString("yem_name");
        String datatype = dynamicObject.getString("yem_datatype");

        if ("yem_decl_field".equals(actionId) || "yem_swin_field".equals(actionId)) {
            // For middleField swin, for example, this sets yem_swin_field, yem_swin_name and
            // yem_swin_type on row idx.
            model.setValue("yem_" + middleField + "_field", number, idx);
            model.setValue("yem_" + middleField + "_name", name, idx);
            model.setValue("yem_" + middleField + "_type", datatype, idx);
        }
        if ("yem_decl_prop".equals(actionId)) {
            // A prop choice stores only its number and name, because props carry no data type
            // column.
            model.setValue("yem_decl_prop", number, idx);
            model.setValue("yem_decl_propname", name, idx);
        }
    }

}
