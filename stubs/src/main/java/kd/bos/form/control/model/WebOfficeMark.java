// Stand-in for the host platform: bookmark name and value of an office document.
package kd.bos.form.control.model;

public class WebOfficeMark {
    private String field;
    private String value;

    public WebOfficeMark() {
    }

    public WebOfficeMark(String field, String value) {
        this.field = field;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return field + "=" + value;
    }
}
