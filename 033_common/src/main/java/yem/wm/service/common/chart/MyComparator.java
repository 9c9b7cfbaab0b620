/*
 * Sorts map entries by their BigDecimal values, largest first, by comparing the second entry's
 * value with the first's.
 */
package yem.wm.service.common.chart;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Map;

/**
 * 排行比较器：按金额从大到小排序
 */
public class MyComparator implements Comparator<Map.Entry<String, BigDecimal>> {

    @Override
    public int compare(Map.Entry<String, BigDecimal> o1, Map.Entry<String, BigDecimal> o2) {
        return o2.getValue().compareTo(o1.getValue());
    }
}
