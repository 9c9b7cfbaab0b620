/*
 * Shows combo items passed by the opening form as a pick list and returns the single focused row.
 * afterCreateNewData reads the comboProp custom parameter as a list of maps with ImageKey, CnName,
 * EnName and Value keys. It writes one grid row per item and stores the item list as JSON in the
 * page cache under "value". The OK button or a row double-click sends the focused row entity back
 * and closes the view.
 */
package yem.wm.cn.weboffice.contemp.dynamic;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class ComboItemsSelectFormPlugin extends AbstractFormPlugin implements ClickListener, RowClickEventListener {

    String entryKey = "yem_entryentity";

    @Override
    public void initialize() {
        this.addClickListeners("yem_btnok");
        EntryGrid entryGrid = this.getView().getControl(entryKey);
        entryGrid.addRowClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object value = this.getView().getFormShowParameter().getCustomParams().get("comboProp");
        // A parameter that is not a List is treated as no items, so the grid stays empty.
        List<Map<String, Object>> items = (List) (value instanceof List ? value : new ArrayList<>());
        if (items.size() > 0) {
            IDataModel model = getModel();
            int[] rowIndexs = model.batchCreateNewEntryRow(entryKey, items.size());
            int i = 0;
            for (Map<String, Object> item : items) {
                model.setValue("yem_fimagekey", item.get("ImageKey"), rowIndexs[i]);
                LocaleString locStr = new LocaleString();
                // The casts require CnName and EnName to be strings or null.
                locStr.setLocaleValue_zh_CN((String) item.get("CnName"));
                locStr.setLocaleValue_en((String) item.get("EnName"));
                model.setValue("yem_fcaption", locStr, rowIndexs[i]);
                model.setValue("yem_fvalue", item.get("Value"), rowIndexs[i]);
                i++;
            }
        }
        // This runs even for an empty list, so the cache holds a JSON array after creation either
        // way.
        this.getPageCache().put("value", SerializationUtils.toJsonString(items));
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
        // Unlike the base data picker, only the focused row is returned, as a single entity rather
        // than a list.
        int rowIndex = entryGrid.getEntryState().getFocusRow();
        DynamicObject entryRowEntity = getModel().getEntryRowEntity(entryKey, rowIndex);
        this.getView().returnDataToParent(entryRowEntity);
        this.getView().close();
    }

    @Override
    public void entryRowDoubleClick(RowClickEvent evt) {
        returnData();
        this.getView().close();
    }
}
