// Stand-in for the host platform: entry rows, a List of DynamicObject sharing one row type and a parent.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private DynamicObjectType dynamicObjectType;
    private Object parent;

    public DynamicObjectCollection() {
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.dynamicObjectType = type;
        this.parent = parent;
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent, Collection<? extends DynamicObject> rows) {
        this(type, parent);
        addAll(rows);
    }

    public DynamicObjectType getDynamicObjectType() {
        return dynamicObjectType;
    }

    public void setDynamicObjectType(DynamicObjectType type) {
        this.dynamicObjectType = type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public int getRowCount() {
        return size();
    }

    /** Adds and returns a new empty row of this collection's row type. */
    public DynamicObject addNew() {
        if (dynamicObjectType == null) {
            dynamicObjectType = new DynamicObjectType("entry");
        }
        DynamicObject row = new DynamicObject(dynamicObjectType);
        add(row);
        return row;
    }

    private void adopt(DynamicObject row) {
        if (row == null) {
            return;
        }
        if (dynamicObjectType == null) {
            dynamicObjectType = row.getDynamicObjectType();
        }
        if (parent != null) {
            row.setParent(parent);
        }
    }

    @Override
    public boolean add(DynamicObject row) {
        adopt(row);
        return super.add(row);
    }

    @Override
    public void add(int index, DynamicObject row) {
        adopt(row);
        super.add(index, row);
    }

    @Override
    public DynamicObject set(int index, DynamicObject row) {
        adopt(row);
        return super.set(index, row);
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        for (DynamicObject r : rows) {
            adopt(r);
        }
        return super.addAll(rows);
    }

    @Override
    public boolean addAll(int index, Collection<? extends DynamicObject> rows) {
        for (DynamicObject r : rows) {
            adopt(r);
        }
        return super.addAll(index, rows);
    }
}
