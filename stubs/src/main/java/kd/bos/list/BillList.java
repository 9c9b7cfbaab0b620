// Stand-in for the host platform: bill list control: the rows shown and the selection are kept.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.AbstractGrid;

public class BillList extends AbstractGrid {
    private String entityId;
    private final List<DynamicObject> rows = new ArrayList<>();

    public BillList() {
    }

    public BillList(String key) {
        super(key);
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    /** Driver: the rows the list shows. */
    public void setRows(List<DynamicObject> list) {
        rows.clear();
        rows.addAll(list);
        clearSelection();
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    private ListSelectedRow info(int i) {
        DynamicObject o = rows.get(i);
        ListSelectedRow r = new ListSelectedRow(o.getPkValue());
        r.setRowKey(i);
        r.setFormID(entityId);
        if (o.containsProperty("billno")) {
            r.setBillNo(o.getString("billno"));
        }
        if (o.containsProperty("number")) {
            r.setNumber(o.getString("number"));
        }
        // the row's main org (the bill's "org")
        if (o.containsProperty("org") && o.get("org") instanceof DynamicObject) {
            r.setMainOrgId(((DynamicObject) o.get("org")).getLong("id"));
        }
        return r;
    }

    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        for (int i : selectRows) {
            if (i >= 0 && i < rows.size()) {
                c.add(info(i));
            }
        }
        return c;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        int i = focusRow >= 0 ? focusRow : (selectRows.length > 0 ? selectRows[0] : -1);
        return i >= 0 && i < rows.size() ? info(i) : null;
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection c = new ListSelectedRowCollection();
        for (int i = 0; i < rows.size(); i++) {
            c.add(info(i));
        }
        return c;
    }

    public void refresh() {
        if (view instanceof IListView) {
            ((IListView) view).refresh();
        }
    }
}
