/*
 * Turns a map into drop-down options, with a blank option first, each key as the caption and each
 * value as the stored value.
 */
package yem.wm.customs.common.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

/**
 * 下拉列表项工具
 */
public class ComboItemUtils {

    /**
     * Keys and values are cast to String, so a non-String value throws ClassCastException. Option
     * order follows the map's iteration order.
     */
    public static List<ComboItem> buildEntryComboItems(Map<String, ?> entitys) {
        ArrayList<ComboItem> entryItems = new ArrayList();
        // The blank option is always added, so a null or empty map still yields a one-item list.
        ComboItem blankItem = new ComboItem();
        blankItem.setValue("");
        blankItem.setCaption(new LocaleString());
        entryItems.add(blankItem);
        if (null != entitys && entitys.size() > 0) {
            Iterator entryIterator = entitys.entrySet().iterator();

            while(entryIterator.hasNext()) {
                Map.Entry entry = (Map.Entry)entryIterator.next();
                String mapKey = (String)entry.getKey();
                String mapValue = (String)entry.getValue();
                ComboItem entryItem = new ComboItem();
                entryItem.setValue(mapValue);
                entryItem.setCaption(new LocaleString(mapKey));
                entryItems.add(entryItem);
            }
        }

        return entryItems;
    }
}
