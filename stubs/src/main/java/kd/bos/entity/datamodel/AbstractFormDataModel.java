// Stand-in for the host platform: the working data model of a form over one DynamicObject (fires change events).
package kd.bos.entity.datamodel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.id.ID;
import stubs.host.Store;

public class AbstractFormDataModel implements IDataModel {
    protected String entityId;
    protected DynamicObject dataEntity;
    protected final List<IDataModelChangeListener> listeners = new ArrayList<>();
    protected final Map<String, Integer> currentRows = new HashMap<>();
    /** field key -> entry key, declared by the driver (wins over the guess from the data's types). */
    protected final Map<String, String> declaredFields = new LinkedHashMap<>();
    /** sub-entry key -> parent entry key. */
    protected final Map<String, String> subEntries = new LinkedHashMap<>();
    /** Tree entries: their rows get an id and a pid when created; insertEntryRow adds a child row. */
    protected final Set<String> treeEntries = new HashSet<>();
    protected int initLevel;
    protected boolean dataChanged;
    protected String lastEntry;

    public AbstractFormDataModel() {
    }

    public AbstractFormDataModel(String entityId, DynamicObject dataEntity) {
        this.entityId = entityId;
        this.dataEntity = dataEntity;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
    }

    /** Driver: says the given fields live in the given entry (entry key null = header). */
    public void declareFields(String entryKey, String... fields) {
        for (String f : fields) {
            declaredFields.put(f, entryKey);
        }
    }

    /** Driver: says an entry is a sub-entry of another entry. */
    public void declareSubEntry(String subEntryKey, String parentEntryKey) {
        subEntries.put(subEntryKey, parentEntryKey);
    }

    /** Driver: says an entry is a tree entry (shown in a TreeEntryGrid). */
    public void declareTreeEntry(String entryKey) {
        treeEntries.add(entryKey);
    }

    public List<IDataModelChangeListener> getListeners() {
        return listeners;
    }

    // ---- where a key lives ----

    private static boolean hasProp(DynamicObjectType type, String key) {
        return type != null && type.getProperties().containsKey(key);
    }

    private static boolean isEntryValue(DynamicObject obj, IDataEntityProperty p) {
        if (p instanceof EntryProp) {
            return true;
        }
        return !(p instanceof MulBasedataProp) && obj.get(p.getName()) instanceof DynamicObjectCollection;
    }

    /** Keys of the entries (collections) held by an object. */
    private static List<String> entryKeys(DynamicObject obj) {
        List<String> keys = new ArrayList<>();
        if (obj == null) {
            return keys;
        }
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (isEntryValue(obj, p)) {
                keys.add(p.getName());
            }
        }
        return keys;
    }

    public boolean isEntry(String key) {
        if (subEntries.containsKey(key) || lastEntryKeys().contains(key)) {
            return true;
        }
        for (String e : entryKeys(dataEntity)) {
            if (e.equals(key)) {
                return true;
            }
            for (DynamicObject row : dataEntity.getDynamicObjectCollection(e)) {
                if (entryKeys(row).contains(key)) {
                    subEntries.put(key, e);
                    return true;
                }
            }
        }
        return false;
    }

    private List<String> lastEntryKeys() {
        return lastEntry == null ? new ArrayList<>() : Arrays.asList(lastEntry);
    }

    /** Entry key of a field, or null for a header field. */
    public String entryOf(String key, int row) {
        if (declaredFields.containsKey(key)) {
            return declaredFields.get(key);
        }
        DynamicObjectType header = dataEntity.getDynamicObjectType();
        if (hasProp(header, key)) {
            return null;
        }
        for (String e : entryKeys(dataEntity)) {
            DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(e);
            if (hasProp(rows.getDynamicObjectType(), key)) {
                return e;
            }
            for (DynamicObject r : rows) {
                if (hasProp(r.getDynamicObjectType(), key)) {
                    return e;
                }
                for (String s : entryKeys(r)) {
                    if (hasProp(r.getDynamicObjectCollection(s).getDynamicObjectType(), key)) {
                        subEntries.put(s, e);
                        return s;
                    }
                }
            }
        }
        for (Map.Entry<String, String> s : subEntries.entrySet()) {
            DynamicObject parent = currentRow(s.getValue(), -1);
            if (parent != null && hasProp(parent.getDynamicObjectCollection(s.getKey()).getDynamicObjectType(), key)) {
                return s.getKey();
            }
        }
        if (row >= 0) {
            if (lastEntry != null) {
                return lastEntry;
            }
            List<String> all = entryKeys(dataEntity);
            if (all.size() == 1) {
                return all.get(0);
            }
        }
        return null;
    }

    private DynamicObject currentRow(String entryKey, int parentRow) {
        DynamicObjectCollection rows = rowsOf(entryKey, parentRow);
        int idx = getEntryCurrentRowIndex(entryKey);
        return idx >= 0 && idx < rows.size() ? rows.get(idx) : null;
    }

    /** Rows of an entry (a sub-entry's rows are those of the parent's given row, or its current row). */
    protected DynamicObjectCollection rowsOf(String entryKey, int parentRow) {
        String parent = subEntries.get(entryKey);
        if (parent == null && !hasProp(dataEntity.getDynamicObjectType(), entryKey)) {
            isEntry(entryKey);
            parent = subEntries.get(entryKey);
        }
        if (parent != null) {
            DynamicObjectCollection parentRows = rowsOf(parent, -1);
            int p = parentRow >= 0 ? parentRow : getEntryCurrentRowIndex(parent);
            if (p < 0 || p >= parentRows.size()) {
                return new DynamicObjectCollection(null, null);
            }
            return parentRows.get(p).getDynamicObjectCollection(entryKey);
        }
        return dataEntity.getDynamicObjectCollection(entryKey);
    }

    private EntryProp entryProp(String entryKey) {
        String parent = subEntries.get(entryKey);
        DynamicObjectType type = dataEntity.getDynamicObjectType();
        if (parent != null) {
            type = rowsOf(parent, -1).getDynamicObjectType();
        }
        IDataEntityProperty p = type == null ? null : type.getProperties().get(entryKey);
        return p instanceof EntryProp ? (EntryProp) p : null;
    }

    /** The object a field is read from / written to. */
    protected DynamicObject target(String key, int row, int parentRow) {
        String entry = entryOf(key, row);
        if (entry == null) {
            return dataEntity;
        }
        DynamicObjectCollection rows = rowsOf(entry, parentRow);
        int r = row >= 0 ? row : getEntryCurrentRowIndex(entry);
        if (r < 0 || r >= rows.size()) {
            return null;
        }
        return rows.get(r);
    }

    // ---- values ----

    @Override
    public Object getValue(String key) {
        return getValue(key, -1, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        return getValue(key, row, -1);
    }

    @Override
    public Object getValue(String key, int row, int parentRow) {
        if (hasProp(dataEntity.getDynamicObjectType(), key)) {
            return dataEntity.get(key);
        }
        int dot = key.indexOf('.');
        if (dot > 0 && isEntry(key.substring(0, dot))) {
            // "entry.field": the field of that entry's row (e.g. the row's id)
            String entry = key.substring(0, dot);
            DynamicObjectCollection rows = rowsOf(entry, parentRow);
            int r = row >= 0 ? row : getEntryCurrentRowIndex(entry);
            return r >= 0 && r < rows.size() ? rows.get(r).get(key.substring(dot + 1)) : null;
        }
        DynamicObject t = target(key, row, parentRow);
        return t == null ? null : t.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        String entry = hasProp(dataEntity.getDynamicObjectType(), key) ? null : entryOf(key, row);
        DynamicObject t = entry == null ? dataEntity : target(key, row, parentRow);
        if (t == null) {
            throw new IndexOutOfBoundsException("no row " + row + " in entry " + entry + " for field " + key);
        }
        int r = entry == null ? row : (row >= 0 ? row : getEntryCurrentRowIndex(entry));
        IDataEntityProperty prop = t.getDynamicObjectType().getProperties().get(key);
        Object newValue = convert(prop, value);
        Object old = t.get(key);
        t.set(key, newValue);
        // the change carries the value as the field holds it (its type)
        newValue = t.get(key);
        dataChanged = true;
        if (initLevel == 0 && !same(old, newValue)) {
            if (prop == null) {
                prop = t.getDynamicObjectType().getProperties().get(key);
            }
            int pr = entry != null && subEntries.containsKey(entry)
                    ? (parentRow >= 0 ? parentRow : getEntryCurrentRowIndex(subEntries.get(entry))) : -1;
            PropertyChangedArgs args = new PropertyChangedArgs(prop,
                    new ChangeData[] {new ChangeData(r, pr, t, old, newValue)});
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.propertyChanged(args);
            }
        }
    }

    /** Basedata fields take the referenced object (an id is looked up in the store); decimals take BigDecimal. */
    protected Object convert(IDataEntityProperty prop, Object value) {
        // a multi-select basedata field takes the ids of its values: rows (pkid, fbasedataid) of the stored rows
        if ((value instanceof Object[] || value instanceof java.util.Collection && !(value instanceof DynamicObjectCollection))
                && prop instanceof kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty
                && ((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) prop).getItemType() != null
                && ((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) prop).getItemType().getProperties().get("fbasedataid") instanceof BasedataProp) {
            DynamicObjectType itemType = ((kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty) prop).getItemType();
            String base = ((BasedataProp) itemType.getProperties().get("fbasedataid")).getBaseEntityId();
            DynamicObjectCollection rows = new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(itemType, null);
            for (Object id : value instanceof Object[] ? (Object[]) value : ((java.util.Collection<?>) value).toArray()) {
                if (id == null) {
                    continue;
                }
                DynamicObject row = new DynamicObject(itemType);
                row.set("pkid", (long) rows.size() + 1);
                row.set("fbasedataid", id instanceof DynamicObject ? id : loadBasedata(base, id instanceof Integer ? Long.valueOf((Integer) id) : id));
                rows.add(row);
            }
            return rows;
        }
        if (prop instanceof kd.bos.entity.property.DateProp && value instanceof String && !((String) value).trim().isEmpty()) {
            // a date field takes its text as yyyy-MM-dd[ HH:mm:ss]
            String text = ((String) value).trim();
            try {
                return new java.text.SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
            } catch (java.text.ParseException e) {
                throw new IllegalArgumentException("not a date: " + text, e);
            }
        }
        if (prop instanceof kd.bos.entity.property.TextProp && value instanceof CharSequence && !(value instanceof String)) {
            return value.toString();
        }
        if (prop instanceof BasedataProp && !(prop instanceof MulBasedataProp) && value != null
                && !(value instanceof DynamicObject)) {
            Object id = value;
            if (id instanceof String) {
                String s = ((String) id).trim();
                if (s.isEmpty()) {
                    return null;
                }
                try {
                    id = Long.valueOf(s);
                } catch (NumberFormatException e) {
                    id = s;
                }
            }
            if (id instanceof Number && ((Number) id).longValue() == 0L) {
                return null;
            }
            if (id instanceof Integer) {
                id = Long.valueOf((Integer) id);
            }
            return loadBasedata(((BasedataProp) prop).getBaseEntityId(), id);
        }
        if (prop instanceof DecimalProp && value instanceof Number && !(value instanceof BigDecimal)) {
            return new BigDecimal(value.toString());
        }
        return value;
    }

    protected DynamicObject loadBasedata(String entity, Object id) {
        DynamicObject found = Store.get(entity, id);
        if (found != null) {
            return found;
        }
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        obj.set("id", id);
        return obj;
    }

    private static boolean same(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return isBlank(a) && isBlank(b);
        }
        if (a instanceof BigDecimal && b instanceof BigDecimal) {
            return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
        }
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            Object pa = ((DynamicObject) a).getPkValue();
            Object pb = ((DynamicObject) b).getPkValue();
            return pa != null && pa.equals(pb)
                    && ((DynamicObject) a).getDynamicObjectType().getName().equals(((DynamicObject) b).getDynamicObjectType().getName());
        }
        return a.equals(b);
    }

    private static boolean isBlank(Object v) {
        return v == null || (v instanceof String && ((String) v).isEmpty());
    }

    @Override
    public void setItemValueByNumber(String key, String number) {
        setItemValueByNumber(key, number, -1);
    }

    @Override
    public void setItemValueByNumber(String key, String number, int row) {
        DynamicObject t = target(key, row, -1);
        IDataEntityProperty prop = t == null ? null : t.getDynamicObjectType().getProperties().get(key);
        Object value = null;
        if (prop instanceof BasedataProp && number != null) {
            for (DynamicObject r : Store.rows(((BasedataProp) prop).getBaseEntityId())) {
                if (number.equals(r.getString("number"))) {
                    value = r;
                    break;
                }
            }
        }
        setValue(key, value, row);
    }

    @Override
    public void setItemValueByID(String key, Object id) {
        setValue(key, id);
    }

    @Override
    public void setItemValueByID(String key, Object id, int row) {
        setValue(key, id, row);
    }

    // ---- data ----

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        DynamicObjectType type = dataEntity == null ? null : dataEntity.getDynamicObjectType();
        if (type instanceof MainEntityType) {
            return (MainEntityType) type;
        }
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        String entry = entryOf(key, -1);
        if (entry == null) {
            return dataEntity.getDynamicObjectType().getProperties().get(key);
        }
        DynamicObjectCollection rows = rowsOf(entry, -1);
        DynamicObjectType type = rows.isEmpty() ? rows.getDynamicObjectType() : rows.get(0).getDynamicObjectType();
        return type == null ? null : type.getProperties().get(key);
    }

    @Override
    public Object getPkValue() {
        return dataEntity.getPkValue();
    }

    // ---- entries ----

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return getEntryEntity(entryKey, -1);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey, int parentRow) {
        // a sub-entry is found below its parent entry before the key counts as the last entry read
        DynamicObjectCollection rows = rowsOf(entryKey, parentRow);
        lastEntry = entryKey;
        return rows;
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryRowEntity(entryKey, row, -1);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row, int parentRow) {
        DynamicObjectCollection rows = rowsOf(entryKey, parentRow);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        // the rows counted are those a plug-in then sets fields of (an undeclared field lands in that entry)
        DynamicObjectCollection rows = rowsOf(entryKey, -1);
        lastEntry = entryKey;
        return rows.size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        Integer idx = currentRows.get(entryKey);
        int size = rowsOf(entryKey, -1).size();
        if (idx != null && idx < size) {
            return idx;
        }
        return size > 0 ? 0 : -1;
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        lastEntry = entryKey;
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return createNewEntryRow(entryKey, null);
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject rowData) {
        DynamicObjectCollection rows = rowsOf(entryKey, -1);
        return insertRows(entryKey, rows, rows.size(), 1, rowData)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        DynamicObjectCollection rows = rowsOf(entryKey, -1);
        return insertRows(entryKey, rows, rows.size(), count, null);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        DynamicObjectCollection rows = rowsOf(entryKey, -1);
        int start = rows.size();
        List<Map<String, Object>> values = setter.getRows();
        beginInit();
        int[] idx;
        try {
            idx = insertRows(entryKey, rows, start, values.size(), null);
            for (int i = 0; i < values.size(); i++) {
                for (Map.Entry<String, Object> v : values.get(i).entrySet()) {
                    DynamicObject row = rows.get(start + i);
                    row.set(v.getKey(), convert(row.getDynamicObjectType().getProperties().get(v.getKey()), v.getValue()));
                }
            }
        } finally {
            endInit();
        }
        return idx;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = rowsOf(entryKey, -1);
        if (treeEntries.contains(entryKey) && row >= 0 && row < rows.size()) {
            return insertChildRow(entryKey, rows, row);
        }
        int at = Math.max(0, Math.min(row, rows.size()));
        return insertRows(entryKey, rows, at, 1, null)[0];
    }

    @Override
    public int[] batchInsertEntryRow(String entryKey, int row, int count) {
        DynamicObjectCollection rows = rowsOf(entryKey, -1);
        if (treeEntries.contains(entryKey) && row >= 0 && row < rows.size()) {
            // tree entry: children of the row, as insertEntryRow
            int[] idx = new int[count];
            for (int i = 0; i < count; i++) {
                idx[i] = insertChildRow(entryKey, rows, row);
            }
            return idx;
        }
        int at = Math.max(0, Math.min(row + 1, rows.size()));
        return insertRows(entryKey, rows, at, count, null);
    }

    /** Tree entry: a new child of the given row, placed after the row's last descendant, its pid the row's id. */
    private int insertChildRow(String entryKey, DynamicObjectCollection rows, int parentRow) {
        Set<String> family = new HashSet<>();
        family.add(String.valueOf(rows.get(parentRow).getPkValue()));
        int at = parentRow + 1;
        while (at < rows.size() && family.contains(String.valueOf(rows.get(at).get("pid")))) {
            family.add(String.valueOf(rows.get(at).getPkValue()));
            at++;
        }
        DynamicObject child = new DynamicObject(rows.getDynamicObjectType());
        child.set("pid", rows.get(parentRow).getPkValue());
        return insertRows(entryKey, rows, at, 1, child)[0];
    }

    protected int[] insertRows(String entryKey, DynamicObjectCollection rows, int at, int count, DynamicObject given) {
        lastEntry = entryKey;
        int[] idx = new int[count];
        RowDataEntity[] added = new RowDataEntity[count];
        String parent = subEntries.get(entryKey);
        int parentRow = parent == null ? -1 : getEntryCurrentRowIndex(parent);
        for (int i = 0; i < count; i++) {
            DynamicObject row = given != null ? given : new DynamicObject(rows.getDynamicObjectType());
            if (treeEntries.contains(entryKey)) {
                if (row.getLong("id") == 0L) {
                    row.set("id", ID.genLongId());
                }
                if (row.getValues().get("pid") == null) {
                    row.set("pid", 0L);
                }
            }
            rows.add(at + i, row);
            idx[i] = at + i;
            added[i] = new RowDataEntity(at + i, parentRow, row);
        }
        renumber(rows);
        dataChanged = true;
        if (initLevel == 0) {
            AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp(entryKey), added);
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.afterAddRow(args);
            }
        }
        return idx;
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[] {row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        DynamicObjectCollection rows = rowsOf(entryKey, -1);
        int[] sorted = rowIndexes.clone();
        Arrays.sort(sorted);
        EntryProp prop = entryProp(entryKey);
        if (initLevel == 0) {
            BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(prop, sorted);
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.beforeDeleteRow(before);
            }
            if (before.isCancel()) {
                return;
            }
        }
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size()) {
                rows.remove(sorted[i]);
            }
        }
        renumber(rows);
        dataChanged = true;
        if (initLevel == 0) {
            AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(prop, sorted);
            for (IDataModelChangeListener l : new ArrayList<>(listeners)) {
                l.afterDeleteRow(after);
            }
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        lastEntry = entryKey;
        rowsOf(entryKey, -1).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    @Override
    public void moveEntryRowUp(String entryKey, int row) {
        DynamicObjectCollection rows = rowsOf(entryKey, -1);
        if (row > 0 && row < rows.size()) {
            rows.add(row - 1, rows.remove(row));
            renumber(rows);
        }
    }

    @Override
    public void moveEntryRowDown(String entryKey, int row) {
        DynamicObjectCollection rows = rowsOf(entryKey, -1);
        if (row >= 0 && row < rows.size() - 1) {
            rows.add(row + 1, rows.remove(row));
            renumber(rows);
        }
    }

    // ---- state ----

    /** Driver: a request (user action) ends, and with it any init state its plug-ins left open. */
    public void endRequest() {
        initLevel = 0;
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        if (initLevel > 0) {
            initLevel--;
        }
    }

    @Override
    public boolean isInitialized() {
        return initLevel == 0;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void updateCache() {
    }

    @Override
    public boolean isDataLoaded() {
        return dataEntity != null;
    }

    @Override
    public void createNewData() {
        createNewData(new DynamicObject(EntityMetadataCache.getDataEntityType(entityId)));
    }

    @Override
    public void createNewData(DynamicObject data) {
        setDataEntity(data);
        dataChanged = false;
    }

    @Override
    public void addDataModelChangeListener(IDataModelChangeListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeDataModelChangeListener(IDataModelChangeListener listener) {
        listeners.remove(listener);
    }
}
