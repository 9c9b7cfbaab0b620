// Stand-in for the host platform: basedata field editor; F7 fires beforeF7Select and lists the selectable rows of the store.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.events.BasedataEditListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class BasedataEdit extends FieldEdit {
    protected final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    protected final List<BasedataEditListener> basedataListeners = new ArrayList<>();
    protected String baseEntityId;
    protected BeforeF7SelectEvent lastF7;

    public BasedataEdit() {
    }

    public BasedataEdit(String key) {
        super(key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener l) {
        f7Listeners.add(l);
    }

    public void addBasedataEditListener(BasedataEditListener l) {
        basedataListeners.add(l);
    }

    /** The basedata entity this field refers to (declared, else from its property). */
    public String getBaseEntityId() {
        if (baseEntityId != null) {
            return baseEntityId;
        }
        IDataEntityProperty p = getProperty();
        if (p instanceof BasedataProp) {
            return ((BasedataProp) p).getBaseEntityId();
        }
        return null;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /**
     * Driver: the user presses F7 on row (-1 for a header field). Fires beforeF7Select with a list
     * show parameter of the basedata entity; returns the event (cancelled or not, with its filters).
     */
    public BeforeF7SelectEvent f7(int row) {
        ListShowParameter sp = new ListShowParameter();
        String entity = getBaseEntityId();
        sp.setBillFormId(entity);
        sp.setFormId("bos_listf7");
        sp.setLookUp(true);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, sp, row, getProperty());
        for (BeforeF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(evt);
            if (evt.isCancel()) {
                break;
            }
        }
        lastF7 = evt;
        return evt;
    }

    public BeforeF7SelectEvent getLastF7() {
        return lastF7;
    }

    /** The filters an F7 event leaves: list filters, tree filters and custom filters. */
    public static List<QFilter> filtersOf(BeforeF7SelectEvent evt) {
        List<QFilter> all = new ArrayList<>();
        ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
        all.addAll(sp.getListFilterParameter().getQFilters());
        if (sp.getListFilterParameter().getFilter() != null) {
            all.add(sp.getListFilterParameter().getFilter());
        }
        all.addAll(sp.getTreeFilterParameter().getQFilters());
        if (evt.getCustomQFilters() != null) {
            all.addAll(evt.getCustomQFilters());
        }
        return all;
    }

    /** Driver: F7 on row, then the stored rows of the basedata entity that pass its filters (empty if cancelled). */
    public List<DynamicObject> f7Rows(int row) {
        BeforeF7SelectEvent evt = f7(row);
        List<DynamicObject> result = new ArrayList<>();
        if (evt.isCancel()) {
            return result;
        }
        ListShowParameter sp = (ListShowParameter) evt.getFormShowParameter();
        List<QFilter> filters = filtersOf(evt);
        for (DynamicObject o : stubs.host.Store.rows(sp.getBillFormId())) {
            boolean ok = true;
            for (QFilter f : filters) {
                if (f != null && !f.test(o)) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                result.add(o);
            }
        }
        return result;
    }
}
