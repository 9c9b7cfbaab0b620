/*
 * Emptiness and change-detection helpers shared by the change module. isNull treats null and empty
 * strings, StringBuffers, collections, object arrays and maps as empty. isRealChanged decides
 * whether a field's old and new values truly differ: decimals are compared by numeric value,
 * reference objects by primary key and localized strings by their locale value. The public static
 * field ChangsadjustBilltype holds a fixed list of four bill keys.
 */
package yem.wm.base.com.change.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.datamodel.events.ChangeData;

public class ChangsUtils {

    /**
     * 判断对象是否为空 支持String,StringBuffer,Array, Collection, Map类型的判断 对象为empty时返回true，非空的StringBuffer对象返回false
     */
    public static boolean isNull(Object o) {
        // Only the listed types count as empty: "" gives true, but " " gives false (length 1), and
        // an empty StringBuilder or an int[] of length 0 also give false because they match none
        // of the checks.
        if (o == null) {
            return true;
        } else if ((o instanceof String) && (((String) o).length() == 0)) {
            return true;
        } else if ((o instanceof StringBuffer) && (((StringBuffer) o).length() == 0)) {
            return true;
        } else if ((o instanceof List) && (((List<?>) o).isEmpty())) {
            return true;
        } else if ((o instanceof Collection) && (((Collection<?>) o).isEmpty())) {
            return true;
        } else if ((o instanceof Object[]) && (((Object[]) o).length == 0)) {
            return true;
        } else if ((o instanceof Map) && (((Map<?, ?>) o).size() == 0)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 真正改变
     */
    public static boolean isRealChanged(ChangeData changeSet) {
        // A null change set counts as no change.
        if (changeSet == null) {
            return false;
        }
        Object oldObject = changeSet.getOldValue();
        Object newObject = changeSet.getNewValue();
        return isRealChanged(oldObject, newObject);
    }

    /**
     * 真正改变
     */
    public static boolean isRealChanged(Object oldObject, Object newObject) {
        // Both null is no change; exactly one null is a change.
        if (oldObject == null && newObject == null) {
            return false;
            // 新或旧有空
        } else if (oldObject == null) {
            return true;
        } else if (newObject == null) {
            return true;
        }
        // 新旧值都不为空
        if (oldObject instanceof BigDecimal) {
            // 新为bigdecimal
            if (newObject instanceof BigDecimal
                // 值不同
                && ((BigDecimal) oldObject).compareTo((BigDecimal) newObject) != 0) {
                // compareTo ignores scale, so old 1.0 and new 1.00 are not a change.
                return true;
            }
            // 新为string
            if (newObject instanceof String
                // 值不同
                && ((BigDecimal) oldObject).compareTo(new BigDecimal(newObject.toString())) != 0) {
                // A String new value is parsed, so old 2.50 and new "2.5" count as unchanged; a
                // non-numeric string makes the BigDecimal constructor throw NumberFormatException,
                // and any other new type falls through to false.
                return true;
            }
            // 对象类型相同
        } else if (oldObject.getClass().isAssignableFrom(newObject.getClass())) {
            // This passes only when the new value's class is the old one's class or a subclass of
            // it; for example, old Long 1 and new Integer 2 skip this block and return false.
            if (newObject instanceof DynamicObject) {
                // Reference values are compared only by primary key, so two loaded copies of the
                // same record are equal.
                if (!((DynamicObject) newObject).getPkValue().equals(((DynamicObject) oldObject).getPkValue())) {
                    return true;
                }
            } else if (newObject instanceof OrmLocaleValue && oldObject instanceof OrmLocaleValue) {
                String newVal = ((OrmLocaleValue) newObject).getLocaleValue();
                String oldVal = ((OrmLocaleValue) oldObject).getLocaleValue();
                // A null locale value on either side counts as a change, even when both sides are
                // null.
                if (newVal == null) {
                    return true;
                }
                if (oldVal == null) {
                    return true;
                }
                if (!oldVal.equals(newVal)) {
                    return true;
                }
            } else {
                // Any other same-class pair falls back to equals.
                return !oldObject.equals(newObject);
            }
        }
        return false;
    }

    /**
     * Double-brace initialization builds an anonymous ArrayList subclass holding four bill keys;
     * the list is shared and can be changed by any caller.
     */
    public static ArrayList<String> ChangsadjustBilltype = new ArrayList<String>() {
        {
            add("tpv_is_arrivalorder");
            add("tpv_is_arrivalorderx");
            add("tpv_importpresentation");
            add("tpv_importpresentationx");
        }
    };
}
