// Stand-in for the host platform: combo (drop-down) field property.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    protected List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        propertyType = String.class;
        filterControlType = "combo";
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    /** Caption of the item with the given value (the value itself when unknown). */
    public String getItemByName(String value) {
        if (value == null) {
            return "";
        }
        for (ValueMapItem item : comboItems) {
            if (value.equals(item.getValue())) {
                return item.getName() == null ? value : item.getName().getLocaleValue();
            }
        }
        return value;
    }

    @Override
    public String getDisplayValue(Object value) {
        return value == null ? "" : getItemByName(String.valueOf(value));
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }
}
