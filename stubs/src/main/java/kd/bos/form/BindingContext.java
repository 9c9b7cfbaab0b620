// Stand-in for the host platform: data a control binds to.
package kd.bos.form;

public class BindingContext {
    private Object dataEntity;
    private int rowIndex = -1;

    public BindingContext(Object dataEntity) {
        this.dataEntity = dataEntity;
    }

    public BindingContext(Object dataEntity, int rowIndex) {
        this.dataEntity = dataEntity;
        this.rowIndex = rowIndex;
    }

    public Object getDataEntity() {
        return dataEntity;
    }

    public int getRowIndex() {
        return rowIndex;
    }
}
