// Stand-in for the host platform: date range editor bound to a start and an end date field.
package kd.bos.form.field;

public class DateRangeEdit extends FieldEdit {
    private String startDateFieldKey;
    private String endDateFieldKey;

    public DateRangeEdit() {
    }

    public DateRangeEdit(String key) {
        this(key, key + "_startdate", key + "_enddate");
    }

    public DateRangeEdit(String key, String startDateFieldKey, String endDateFieldKey) {
        super(key);
        this.startDateFieldKey = startDateFieldKey;
        this.endDateFieldKey = endDateFieldKey;
    }

    public String getStartDateFieldKey() {
        // 未指定时按宿主的命名：<key>_startdate
        if (startDateFieldKey == null && key != null) {
            return key + "_startdate";
        }
        return startDateFieldKey;
    }

    public void setStartDateFieldKey(String key) {
        startDateFieldKey = key;
    }

    public String getEndDateFieldKey() {
        if (endDateFieldKey == null && key != null) {
            return key + "_enddate";
        }
        return endDateFieldKey;
    }

    public void setEndDateFieldKey(String key) {
        endDateFieldKey = key;
    }
}
