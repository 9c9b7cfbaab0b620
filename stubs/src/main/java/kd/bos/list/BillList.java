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
    /** Entry list: the entry whose rows are listed (one list row per entry row), and each list row's entry row id. */
    private String entryKey;
    private final List<Object> entryPks = new ArrayList<>();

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
    /** Driver: makes this an entry list of the given entry (set before the rows). */
    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    /** Entry list: the entry row id of each list row. */
    public List<Object> getEntryPks() {
        return entryPks;
    }

    public void setRows(List<DynamicObject> list) {
        entryPks.clear();
        if (entryKey != null) {
            // an entry list shows each bill once per row of the entry
            List<DynamicObject> expanded = new ArrayList<>();
            for (DynamicObject bill : list) {
                DynamicObject stored = stubs.host.Store.get(entityId, bill.getPkValue());
                for (DynamicObject row : (stored != null ? stored : bill).getDynamicObjectCollection(entryKey)) {
                    expanded.add(bill);
                    entryPks.add(row.getPkValue());
                }
            }
            list = expanded;
        }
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
        if (entryKey != null) {
            r.setEntryEntityKey(entryKey);
            r.setEntryPrimaryKeyValue(entryPks.get(i));
        }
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

    /** Driver: the user clicks the hyperlink of a field on a row (billListHyperLinkClick on the list plug-ins); true when cancelled. */
    public boolean clickHyperLink(String fieldName, int row) {
        selectRows(row);
        kd.bos.form.events.HyperLinkClickArgs args = new kd.bos.form.events.HyperLinkClickArgs(
                new kd.bos.form.events.BillListHyperLinkClickEvent(this, fieldName, row, info(row)));
        if (view instanceof stubs.host.FormView) {
            for (kd.bos.form.plugin.IFormPlugin p : ((stubs.host.FormView) view).getPlugins()) {
                if (p instanceof kd.bos.list.plugin.AbstractListPlugin) {
                    ((kd.bos.list.plugin.AbstractListPlugin) p).billListHyperLinkClick(args);
                }
            }
        }
        return args.isCancel();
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
