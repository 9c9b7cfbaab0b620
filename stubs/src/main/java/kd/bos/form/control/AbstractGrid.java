// Stand-in for the host platform: base of grid controls: row selection, focus and row-click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

public class AbstractGrid extends Container {
    protected final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    protected int[] selectRows = new int[0];
    protected int focusRow = -1;

    public AbstractGrid() {
    }

    public AbstractGrid(String key) {
        super(key);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows.clone();
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    public void selectRows(int[] rows, int focus) {
        selectRows = rows == null ? new int[0] : rows.clone();
        focusRow = focus;
    }

    public void clearSelection() {
        selectRows = new int[0];
        focusRow = -1;
    }

    public EntryState getEntryState() {
        return new EntryState(focusRow, getSelectRows());
    }

    /** Driver: the user clicks a row (selects and focuses it, fires entryRowClick). */
    public void clickRow(int row) {
        selectRows(row);
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(evt);
        }
    }

    /** Driver: the user double-clicks a row. */
    public void doubleClickRow(int row) {
        selectRows(row);
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowDoubleClick(evt);
        }
    }

    @Override
    public String toString() {
        return super.toString() + Arrays.toString(selectRows);
    }
}
