// Stand-in for the host platform: one row of a filter grid (field, compare operator, values, brackets, logic to the next row).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class SimpleFilterRow {
    private String fieldName;
    private String compareType = "=";
    private List<Object> value = new ArrayList<>();
    private String leftBracket = "";
    private String rightBracket = "";
    private String logic = "and";

    public SimpleFilterRow() {
    }

    public SimpleFilterRow(String fieldName, String compareType, Object... values) {
        this.fieldName = fieldName;
        this.compareType = compareType;
        for (Object v : values) {
            value.add(v);
        }
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    /** An operator as QCP names it: =, !=, >, >=, <, <=, in, not in, like, not like, is null, is not null. */
    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<Object> getValue() {
        return value;
    }

    public void setValue(List<Object> value) {
        this.value = value;
    }

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    /** "and" or "or": how this row joins the next one. */
    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
