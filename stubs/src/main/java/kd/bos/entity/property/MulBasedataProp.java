// Stand-in for the host platform: multi-select basedata property (rows holding fbasedataid).
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class MulBasedataProp extends DynamicCollectionProperty {
    protected String baseEntityId;
    protected boolean mustInput;

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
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
