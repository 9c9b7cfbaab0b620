// Stand-in for the host platform: tree entry grid (expand/collapse state kept).
package kd.bos.form.control;

import java.util.LinkedHashSet;
import java.util.Set;

public class TreeEntryGrid extends EntryGrid {
    private boolean collapse = true;
    private final Set<Integer> expanded = new LinkedHashSet<>();

    public TreeEntryGrid() {
    }

    public TreeEntryGrid(String key) {
        super(key);
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
        expanded.clear();
    }

    public boolean isCollapse() {
        return collapse;
    }

    public void expand(int[] rows) {
        for (int r : rows) {
            expanded.add(r);
        }
    }

    public void collapse(int[] rows) {
        for (int r : rows) {
            expanded.remove(r);
        }
    }

    public Set<Integer> getExpandedRows() {
        return expanded;
    }
}
