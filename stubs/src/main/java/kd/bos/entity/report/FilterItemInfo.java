// Stand-in for the host platform: one filter value of a report (property name, value, compare type).
package kd.bos.entity.report;

public class FilterItemInfo {
    private String propName;
    private Object value;
    private String compareType = "=";

    public FilterItemInfo() {
    }

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    public FilterItemInfo(String propName, Object value, String compareType) {
        this(propName, value);
        this.compareType = compareType;
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public String getString() {
        return value == null ? null : String.valueOf(value);
    }

    @Override
    public String toString() {
        return propName + " " + compareType + " " + value;
    }
}
