/*
 * Builds the header-merge setup for a report form: fourteen text columns, yem_textfield and
 * yem_textfield1 to yem_textfield13, each become a merge rule grouped by their own key.
 * setMergeColums rebuilds all three collections through init and then appends the merged column
 * keys to the caller's list, so state from any earlier call is replaced rather than added to.
 */
package yem.wm.ca.affairs.xgl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.YEM;

public class PerformanceRptFormPlugin extends AbstractReportFormPlugin implements Plugin  {
    /**
     * Each rule maps "group" to its group keys and "column" to a one-element list holding the
     * merged column key.
     */
    private List<Map<String, List<String>>> MERGE_RULES;
    private List<String> MERGE_COLUMN;
    /**
     * Maps each group key to the merged columns under it, keeping each column only once per group.
     */
    private Map<String, List<String>> PACKAGE_MERGE;
    /**
     * 为监听的列表添加 需要多表头的列字段
     */
    public void setMergeColums(List<String> columns) {
        init();
        // The caller's list must be modifiable, and each call appends all fourteen keys again.
        columns.addAll(this.MERGE_COLUMN);
    }
    public void init() {
        MERGE_RULES = new ArrayList<Map<String, List<String>>>();
        MERGE_COLUMN = new ArrayList<String>();
        PACKAGE_MERGE = new HashMap<String, List<String>>();
        for (int i = 0; i < 14; i++) {
            if(i ==0){
                this.addPublicMerge("yem_textfield", "yem_textfield");
            }else {
                this.addPublicMerge("yem_textfield"+i, "yem_textfield"+i);
            }

        }

    }
    /**
     * 设置需要合并表头的字段
     *
     * @param mergeFiledKey
     *            需要合并的字段
     * @param groupFiledsKey
     *            需要获取的分组名数组
     */
    private void addPublicMerge(String mergeFiledKey, String groupFiledsKey) {
        if (YEM.isEmpty(mergeFiledKey)) {
            return;
        }

        this.MERGE_COLUMN.add(mergeFiledKey);
        Map<String, List<String>> mergeRule = new HashMap<String,List<String>>();
        // A comma-separated value yields several group keys; Arrays.asList gives a fixed-size
        // list, so group cannot grow later.
        String[] split = groupFiledsKey.split(",");
        List<String> group = Arrays.asList(split);
        mergeRule.put("group", group);

        List<String> column = new ArrayList<String>();
        column.add(mergeFiledKey);
        mergeRule.put("column", column);

        this.MERGE_RULES.add(mergeRule);

        for (String groupKey : group) {
            List<String> columnsByFiled = new ArrayList<String>();
            if (this.PACKAGE_MERGE.containsKey(groupKey)) {
                columnsByFiled = this.PACKAGE_MERGE.get(groupKey);
            }
            if (!columnsByFiled.contains(mergeFiledKey)) {
                columnsByFiled.add(mergeFiledKey);
            }
            this.PACKAGE_MERGE.put(groupKey, columnsByFiled);
        }
    }

}
