// Stand-in for the host platform: rule to merge equal cells of columns within a group of columns (on export).
package kd.bos.report.events;

import java.util.List;

public class MergeColumnRule {
    private final List<String> groupColumns;
    private final List<String> mergeColumns;

    public MergeColumnRule(List<String> groupColumns, List<String> mergeColumns) {
        this.groupColumns = groupColumns;
        this.mergeColumns = mergeColumns;
    }

    public List<String> getGroupColumns() {
        return groupColumns;
    }

    public List<String> getMergeColumns() {
        return mergeColumns;
    }

    @Override
    public String toString() {
        return "merge " + mergeColumns + " by " + groupColumns;
    }
}
