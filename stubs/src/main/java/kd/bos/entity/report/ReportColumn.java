// Stand-in for the host platform: one report column (field key, type, basedata entity, currency field).
package kd.bos.entity.report;

public class ReportColumn extends AbstractReportColumn {
    public static final String TYPE_TEXT = "text";
    public static final String TYPE_BASEDATA = "basedata";
    public static final String TYPE_CURRENCY = "currency";
    public static final String TYPE_AMOUNT = "amount";
    public static final String TYPE_DECIMAL = "decimal";
    public static final String TYPE_DATE = "date";

    private String fieldType = TYPE_TEXT;
    private String entityId;
    private String currencyField;

    public static ReportColumn createBaseDataColumn(String fieldKey, String entityId) {
        ReportColumn c = new ReportColumn();
        c.setFieldKey(fieldKey);
        c.setFieldType(TYPE_BASEDATA);
        c.setEntityId(entityId);
        return c;
    }

    public static ReportColumn createCurrencyColumn(String fieldKey) {
        ReportColumn c = createBaseDataColumn(fieldKey, "bd_currency");
        c.setFieldType(TYPE_CURRENCY);
        return c;
    }

    public String getFieldType() {
        return fieldType;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getCurrencyField() {
        return currencyField;
    }

    public void setCurrencyField(String currencyField) {
        this.currencyField = currencyField;
    }
}
