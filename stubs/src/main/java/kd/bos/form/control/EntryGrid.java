// Stand-in for the host platform: entry grid over one entry of the form's model; selection, styles and column properties are kept.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.BindingContext;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends AbstractGrid {
    protected String entryKey;
    protected final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    protected final List<EntryGridBindDataListener> bindListeners = new ArrayList<>();
    protected final Map<String, Map<String, Object>> columnProperties = new LinkedHashMap<>();
    protected final Map<Integer, String> rowBackcolors = new LinkedHashMap<>();
    protected final List<CellStyle> cellStyles = new ArrayList<>();
    protected List<String> fieldKeys;
    protected String focusField;
    protected boolean splitPage;
    protected int pageIndex = 1;
    protected boolean stopUpdateCell;

    public EntryGrid() {
    }

    public EntryGrid(String key) {
        super(key);
    }

    public String getEntryKey() {
        return entryKey != null ? entryKey : key;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    public void setColumnProperty(String column, String property, Object value) {
        columnProperties.computeIfAbsent(column, k -> new LinkedHashMap<>()).put(property, value);
    }

    public Map<String, Map<String, Object>> getColumnProperties() {
        return columnProperties;
    }

    public void setRowBackcolor(String color, int[] rows) {
        for (int r : rows) {
            rowBackcolors.put(r, color);
        }
        if (view instanceof stubs.host.FormView) {
            ((stubs.host.FormView) view).record("setRowBackcolor " + key + " " + color + " " + java.util.Arrays.toString(rows));
        }
    }

    public Map<Integer, String> getRowBackcolors() {
        return rowBackcolors;
    }

    public void setCellStyle(List<CellStyle> styles) {
        cellStyles.addAll(styles);
        if (view instanceof stubs.host.FormView && !styles.isEmpty()) {
            StringBuilder sb = new StringBuilder("setCellStyle ").append(key);
            for (CellStyle cs : styles) {
                sb.append(' ').append(cs.getFieldKey()).append('#').append(cs.getRow()).append(' ').append(cs.getBackColor());
            }
            ((stubs.host.FormView) view).record(sb.toString());
        }
    }

    public List<CellStyle> getCellStyles() {
        return cellStyles;
    }

    public void focusCell(int row, String fieldKey) {
        focusRow = row;
        focusField = fieldKey;
    }

    public String getFocusField() {
        return focusField;
    }

    public boolean isSplitPage() {
        return splitPage;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public boolean isStopUpdateCell() {
        return stopUpdateCell;
    }

    public void setStopUpdateCell(boolean stopUpdateCell) {
        this.stopUpdateCell = stopUpdateCell;
    }

    protected DynamicObjectCollection rows() {
        if (view == null || view.getModel() == null) {
            return null;
        }
        return view.getModel().getEntryEntity(getEntryKey());
    }

    public EntryData getEntryData() {
        DynamicObjectCollection rows = rows();
        if (rows == null) {
            return null;
        }
        DynamicObject[] data = rows.toArray(new DynamicObject[0]);
        return new EntryData(data, 0, Math.max(0, data.length - 1), 1);
    }

    /** Driver: declare the grid's columns (else they come from the entry's row type). */
    public void setFieldKeys(List<String> keys) {
        this.fieldKeys = keys;
    }

    public List<FieldEdit> getFieldEdits() {
        List<String> keys = fieldKeys;
        if (keys == null) {
            keys = new ArrayList<>();
            DynamicObjectCollection rows = rows();
            if (rows != null && rows.getDynamicObjectType() != null) {
                for (IDataEntityProperty p : rows.getDynamicObjectType().getProperties()) {
                    if (!"id".equals(p.getName()) && !"seq".equals(p.getName())) {
                        keys.add(p.getName());
                    }
                }
            }
        }
        List<FieldEdit> edits = new ArrayList<>();
        for (String k : keys) {
            FieldEdit e = new FieldEdit(k);
            e.setView(view);
            e.setEntryKey(getEntryKey());
            edits.add(e);
        }
        return edits;
    }

    /** The grid's columns: the items added, else one field edit per column (see getFieldEdits). */
    @Override
    public List<kd.bos.form.control.Control> getItems() {
        return items.isEmpty() ? new ArrayList<>(getFieldEdits()) : items;
    }

    /** Driver: the user clicks a hyperlink cell. */
    public void clickHyperLink(String fieldName, int row) {
        focusRow = row;
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, fieldName, row);
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(evt);
        }
    }

    /** Binds the rows of the context (an entry collection), firing entryGridBindData. */
    public void bindData(BindingContext ctx) {
        Object data = ctx == null ? null : ctx.getDataEntity();
        bindRows(data instanceof DynamicObjectCollection ? (DynamicObjectCollection) data : rows());
    }

    /** Driver: the grid binds the rows of its entry (fires entryGridBindData). */
    public void bindData() {
        bindRows(rows());
    }

    private void bindRows(DynamicObjectCollection rows) {
        List<RowDataEntity> list = new ArrayList<>();
        if (rows != null) {
            for (int i = 0; i < rows.size(); i++) {
                list.add(new RowDataEntity(i, rows.get(i)));
            }
        }
        EntryGridBindDataEvent evt = new EntryGridBindDataEvent(this, list);
        for (EntryGridBindDataListener l : new ArrayList<>(bindListeners)) {
            l.entryGridBindData(evt);
        }
    }
}
