// Stand-in for the host platform: a date-range field (one key over a start and an end date field).
package kd.bos.metadata.entity.commonfield;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.EntityItem;

public class DateRangeField extends EntityItem<DateRangeField> {
    private String startDateFieldKey;
    private String endDateFieldKey;

    public DateRangeField() {
    }

    public DateRangeField(String key, String startDateFieldKey, String endDateFieldKey) {
        super(key, new LocaleString(key), null);
        this.startDateFieldKey = startDateFieldKey;
        this.endDateFieldKey = endDateFieldKey;
    }

    public String getStartDateFieldKey() {
        return startDateFieldKey;
    }

    public void setStartDateFieldKey(String startDateFieldKey) {
        this.startDateFieldKey = startDateFieldKey;
    }

    public String getEndDateFieldKey() {
        return endDateFieldKey;
    }

    public void setEndDateFieldKey(String endDateFieldKey) {
        this.endDateFieldKey = endDateFieldKey;
    }
}
