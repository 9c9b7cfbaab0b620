/*
 * Shows a pick list of records of the entity type named in the comboProp custom parameter and
 * hands the chosen rows back to the form that opened it. afterCreateNewData fills one grid row per
 * loaded record with its two-language name, its number and its id. The OK button or a row
 * double-click then collects the selected grid rows, returns them to the parent and closes the
 * view.
 */
package yem.wm.cn.weboffice.contemp.dynamic;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataSelectFormPlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener {
    /**
     * Key of the grid entry that both the loading step and the return step read and write.
     */
    String entryKey = "yem_entryentity";

    @Override
    public void initialize() {
        this.addClickListeners("yem_btnok");
        // Registering the plugin as row-click listener is what routes double-clicks to
        // entryRowDoubleClick.
        EntryGrid entryGrid = this.getView().getControl(entryKey);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = getModel();
        // Here comboProp carries an entity key; when it is missing or empty, the grid stays empty.
        String billkey = (String) this.getView().getFormShowParameter().getCustomParams().get("comboProp");
        if (StringUtils.isNotEmpty(billkey)) {
            // Loads every record of that entity with no filter, reading only id, name and number.
            DynamicObject[] bills = BusinessDataServiceHelper.load(billkey, "id,name,number", null);
            // Creating all rows in one call returns their indexes, which the loop walks in step
            // with the loaded records.
            int[] rowIndexs = model.batchCreateNewEntryRow(entryKey, bills.length);
            int i = 0;
            for (DynamicObject bill : bills) {
                LocaleString locStr = new LocaleString();
                // Only the Chinese and English values of the name are copied into the caption.
                locStr.setLocaleValue_zh_CN(bill.getLocaleString("name").getLocaleValue_zh_CN());
                locStr.setLocaleValue_en(bill.getLocaleString("name").getLocaleValue_en());
                model.setValue("yem_fcaption", locStr, rowIndexs[i]);
                model.setValue("yem_fvalue", bill.getString("number"), rowIndexs[i]);
                model.setValue("yem_baseid", bill.getString("id"), rowIndexs[i]);
                i++;
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control) evt.getSource()).getKey();
        if ("yem_btnok".equals(key)) {
            returnData();
        }
    }

    private void returnData() {
        EntryGrid entryGrid = this.getView().getControl(entryKey);
        // Multi-select: each selected row index becomes one row entity in the returned list, and
        // with nothing selected an empty list is returned.
        int[] selectRows = entryGrid.getSelectRows();
        List<DynamicObject> list = new ArrayList<>();
        for (int rowIndex : selectRows) {
            DynamicObject entryRowEntity = getModel().getEntryRowEntity(entryKey, rowIndex);
            list.add(entryRowEntity);
        }
        this.getView().returnDataToParent(list);
        this.getView().close();
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        returnData();
        this.getView().close();
    }

}
