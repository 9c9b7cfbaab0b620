// Stand-in for the host platform: multi-select basedata property (rows holding fbasedataid).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {
    protected String baseEntityId;
    protected boolean mustInput;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    /** The rows' type; a field declared with its basedata entity has rows holding fbasedataid, a row of that entity. */
    @Override
    public DynamicObjectType getItemType() {
        if (_collectionItemPropertyType == null && baseEntityId != null) {
            DynamicObjectType t = new DynamicObjectType(name);
            BasedataProp p = new BasedataProp();
            p.setName("fbasedataid");
            p.setBaseEntityId(baseEntityId);
            t.addProperty(p);
            _collectionItemPropertyType = t;
        }
        return _collectionItemPropertyType;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getFilterControlType() {
        return "mulbasedata";
    }

    public String getDisplayValue(Object value) {
        if (!(value instanceof DynamicObjectCollection)) {
            return value == null ? "" : String.valueOf(value);
        }
        StringBuilder sb = new StringBuilder();
        for (DynamicObject row : (DynamicObjectCollection) value) {
            Object v = row.get("fbasedataid");
            String s = v instanceof DynamicObject ? ((DynamicObject) v).getString("name") : String.valueOf(v);
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(s);
        }
        return sb.toString();
    }
}
