/*
 * Column picker dialog. When opened with the isMulti parameter set to true, it fills its
 * yem_com_entryfield grid from the parent form's yem_com_displayentry rows. Its OK button returns
 * the rows the user selected to the parent and closes the dialog.
 */
package yem.base.common.module.report.form;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 列选择器
 */
public class EntryFiledFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject evt) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();

        FormShowParameter fsp = view.getFormShowParameter();
        Object isMultiParam = fsp.getCustomParam("isMulti");
        // A missing isMulti parameter is taken as false, which leaves the grid empty.
        boolean isMulti = (isMultiParam != null) && (boolean) isMultiParam;

        if (isMulti) {
            IFormView parentView = view.getParentView();
            DynamicObjectCollection entryEntity = parentView.getModel().getEntryEntity("yem_com_displayentry");

            for (DynamicObject entity : entryEntity) {
                // Each parent row becomes one new row here, copying yem_fieldname into yem_name
                // and yem_fieldkey into yem_number at that row's index.
                int index = model.createNewEntryRow("yem_com_entryfield");
                model.setValue("yem_name", entity.getString("yem_fieldname"), index);
                model.setValue("yem_number", entity.getString("yem_fieldkey"), index);
            }
        }
    }

    @Override
    public void registerListener(EventObject evt) {
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            IFormView view = this.getView();
            EntryGrid entry = (EntryGrid) view.getControl("yem_com_entryfield");
            int[] selectRowIndexs = entry.getSelectRows();
            if (selectRowIndexs.length > 0) {
                // Selected rows are collected in selection order as entry row entities and handed
                // to the parent as one collection. With nothing selected, the dialog stays open
                // and shows a tip.
                DynamicObjectCollection selectRows = new DynamicObjectCollection();
                for (int i : selectRowIndexs) {
                    selectRows.add(this.getModel().getEntryRowEntity("yem_com_entryfield", i));
                }
                view.returnDataToParent(selectRows);
                view.close();
            } else {
                view.showTipNotification("未选择数据。");
            }
        }
    }
}
