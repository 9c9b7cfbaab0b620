/*
 * Builds a pick list of the decimal fields of another entity and hands the chosen ones back to the
 * form that opened this one. On new data, the entity number passed in the custom parameter
 * "entityKey" is read from metadata. Each decimal property of its header, its non-link entries and
 * their direct non-link subentries becomes one row of the grid "yem_entryentity". Clicking "btnok"
 * returns the selected rows to the parent view and closes this form.
 */
package yem.wm.base.com.writebackctrl.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

import yem.base.common.utils.YEM;

public class ReverseColsFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        FormShowParameter showParameter = view.getFormShowParameter();
        String entityNumber = (String) showParameter.getCustomParam("entityKey");
        // The grid is cleared before refilling, so rows never pile up; when "entityKey" is missing
        // or empty the grid stays empty.
        model.deleteEntryData("yem_entryentity");
        if (YEM.isNotEmpty(entityNumber)) {
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
            List<IDataEntityType> entryTypes = new ArrayList<>();
            for (IDataEntityProperty property : mainType.getProperties()) {
                // Link entries are skipped, and only one level below each entry is scanned, so a
                // subentry's own subentries are not listed.
                if (property instanceof EntryProp && !(property instanceof LinkEntryProp)) {
                    IDataEntityType entryType = ((EntryProp) property).getItemType();
                    entryTypes.add(entryType);
                    for (IDataEntityProperty subProperty : entryType.getProperties()) {
                        if (subProperty instanceof EntryProp && !(subProperty instanceof LinkEntryProp)) {
                            entryTypes.add(((EntryProp) subProperty).getItemType());
                        }
                    }
                }
            }
            // Header fields are added first, then each entry's fields followed by its subentries'
            // fields, in declaration order.
            createBigDecimalPropData(mainType, model);
            for (IDataEntityType entryType : entryTypes) {
                createBigDecimalPropData(entryType, model);
            }
        }
    }

    /**
     * Adds one grid row per decimal property declared directly on the given type, skipping
     * properties with an empty name and the "seq" property.
     */
    private void createBigDecimalPropData(IDataEntityType subType, IDataModel model) {
        for (IDataEntityProperty property : subType.getProperties()) {
            String number = property.getName();
            if (!number.isEmpty() && !number.equals("seq")) {
                if (property instanceof DecimalProp) {
                    String displayName = property.getDisplayName() == null ? "" : property.getDisplayName().getLocaleValue();
                    String fullnumber = number;
                    String fullname = displayName;
                    IDataEntityType parent = property.getParent();
                    // The key path is prefixed with the owning entry names. A field "qty" on
                    // subentry "sub" of entry "ent" gives "ent.sub.qty", on entry "ent" gives
                    // "ent.qty", and a header field stays "qty"; the label is built the same way
                    // from display names.
                    if (parent instanceof SubEntryType) {
                        IDataEntityType grandParent = parent.getParent();
                        fullnumber = grandParent.getName() + "." + parent.getName() + "." + number;
                        fullname = grandParent.getDisplayName().getLocaleValue() + "." + parent.getDisplayName().getLocaleValue() + "." + displayName;
                    } else if (parent instanceof EntryType) {
                        fullnumber = parent.getName() + "." + number;
                        fullname = parent.getDisplayName().getLocaleValue() + "." + displayName;
                    }
                    // The returned index addresses the row that the three values below are written
                    // to; the checkbox always starts unchecked.
                    int index = model.createNewEntryRow("yem_entryentity");
                    model.setValue("yem_col", fullname, index);
                    model.setValue("yem_colno", fullnumber, index);
                    model.setValue("yem_checkbox", false, index);
                }
            }
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        switch (key) {
            case "btnok":
                clickBtnOK();
                break;
        }
    }

    private void clickBtnOK() {
        IFormView view = this.getView();
        EntryGrid entry = view.getControl("yem_entryentity");
        // Which rows are returned is decided by the grid selection, not by the "yem_checkbox"
        // column.
        int[] selectRowIndexs = entry.getSelectRows();
        if (selectRowIndexs.length > 0) {
            DynamicObjectCollection selectRows = new DynamicObjectCollection();
            for (int i : selectRowIndexs) {
                DynamicObject row = this.getModel().getEntryRowEntity("yem_entryentity", i);
                selectRows.add(row);
            }
            // The parent receives a collection of the selected row entities, each carrying the
            // label in "yem_col" and the key path in "yem_colno".
            view.returnDataToParent(selectRows);
            view.close();
        } else {
            // With no row selected the form stays open and shows a "no data selected" tip.
            view.showTipNotification("未选择数据。");
        }
    }
}
