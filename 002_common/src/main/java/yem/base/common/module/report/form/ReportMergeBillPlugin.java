/*
 * Edits a merge configuration bill. Clicking the basis or merge name field opens a property
 * selector for the chosen report bill. Only the first returned row is written, into the current
 * row of the matching sub-entry under the current dimension row.
 */
package yem.base.common.module.report.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;

import yem.base.common.de.meta.utils.MetaPropertyHelper;

public class ReportMergeBillPlugin extends AbstractBillPlugIn {
    @Override
    public void registerListener(EventObject e) {
        TextEdit basisname = this.getControl("yem_basisname");
        basisname.addClickListener(this);
        TextEdit mergename = this.getControl("yem_mergename");
        mergename.addClickListener(this);
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case "yem_basisname":
            case "yem_mergename":
                // Both fields need the report bill, whose number selects the properties offered.
                DynamicObject bill = (DynamicObject) this.getModel().getValue("yem_bill");
                if (bill != null) {
                    MetaPropertyHelper.showPropertySelect(this, key, bill.getString("number"), false);
                } else {
                    this.getView().showTipNotification("请先选择报表对象！");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        switch (actionId) {
            case "yem_basisname":
                closeSetValue(returnData, "yem_com_basisentry");
                break;
            case "yem_mergename":
                closeSetValue(returnData, "yem_com_mergeentry");
                break;
            default:
                break;
        }
    }

    /**
     * Close set value.
     * 回调设置值
     * @param returnData
     *            the return data
     */
    public void closeSetValue(Object returnData, String entryKey) {
        // A null or empty return changes nothing.
        if (returnData != null) {
            DynamicObjectCollection data = (DynamicObjectCollection) returnData;
            if (data.size() > 0) {
                IDataModel model = this.getModel();
                // The current row of the sub-entry is overwritten, not appended to.
                int index = model.getEntryCurrentRowIndex(entryKey);
                String name = data.get(0).getString("yem_name");
                String number =data.get(0).getString("yem_number");
                int parentIndex = model.getEntryCurrentRowIndex("yem_com_dimensionentry");
                // Any entry key other than yem_com_basisentry is treated as the merge entry.
                String nameKey = "yem_com_basisentry".equals(entryKey) ? "yem_basisname" : "yem_mergename";
                String fieldKey = "yem_com_basisentry".equals(entryKey) ? "yem_basiskey" : "yem_mergekey";
                // The parentIndex addresses the sub-entry row inside the current dimension row.
                model.setValue(nameKey, name, index, parentIndex);
                model.setValue(fieldKey, number, index, parentIndex);
            }
        }
    }
}
