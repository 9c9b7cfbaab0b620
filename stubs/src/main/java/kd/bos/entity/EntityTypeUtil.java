// Stand-in for the host platform: lists of an entity's entries and filterable columns, read from its type.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.FieldProp;

public class EntityTypeUtil {
    /** Every entry (and sub-entry) of the entity. */
    public List<EntryEntityDto> getEntryEntities(MainEntityType type) {
        List<EntryEntityDto> out = new ArrayList<>();
        for (EntityType t : type.getAllEntities().values()) {
            if (t == type) {
                continue;
            }
            IDataEntityType parent = t.getParent();
            String parentKey = parent == null || parent == type ? "" : parent.getName();
            out.add(new EntryEntityDto(t.getName(), t.getDisplayName(), parentKey));
        }
        return out;
    }

    /** One map per field: fieldName, fieldCaption, entryEntity ("" for the head), type. */
    public List<Map<String, Object>> getFilterColumns(MainEntityType type, boolean onlyHead) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (EntityType t : type.getAllEntities().values()) {
            if (onlyHead && t != type) {
                continue;
            }
            for (IDataEntityProperty p : t.getFields().values()) {
                Map<String, Object> col = new LinkedHashMap<>();
                col.put("fieldName", p.getName());
                col.put("fieldCaption", p.getDisplayName().getLocaleValue());
                col.put("entryEntity", t == type ? "" : t.getName());
                col.put("type", p instanceof FieldProp ? ((FieldProp) p).getFilterControlType() : "text");
                out.add(col);
            }
        }
        return out;
    }
}
