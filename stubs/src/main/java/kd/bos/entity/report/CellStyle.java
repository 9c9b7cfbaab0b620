// Stand-in for the host platform: style of one grid cell (row, field, colours).
package kd.bos.entity.report;

public class CellStyle {
    private int row;
    private String fieldKey;
    private String backColor;
    private String foreColor;

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    @Override
    public String toString() {
        return "row " + row + " " + fieldKey + " back=" + backColor + (foreColor == null ? "" : " fore=" + foreColor);
    }
}
