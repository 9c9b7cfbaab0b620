// Stand-in for the host platform: variables of an expression, read from a RowDataModel.
package kd.bos.entity.formula;

public class BOSExpressionContext {
    private final RowDataModel rowDataModel;

    public BOSExpressionContext(RowDataModel rowDataModel) {
        this.rowDataModel = rowDataModel;
    }

    public RowDataModel getRowDataModel() {
        return rowDataModel;
    }

    public Object getValue(String name) {
        return rowDataModel == null ? null : rowDataModel.getValue(name);
    }
}
