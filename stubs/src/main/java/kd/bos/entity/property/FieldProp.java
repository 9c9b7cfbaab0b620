// Stand-in for the host platform: field property (simple property with field-level settings).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {
    protected boolean mustInput;
    protected String filterControlType = "text";

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getFilterControlType() {
        return filterControlType;
    }

    public void setFilterControlType(String filterControlType) {
        this.filterControlType = filterControlType;
    }

    public String getDisplayValue(Object value) {
        return value == null ? "" : String.valueOf(value);
    }
}
