// Stand-in for the host platform: an entry row with its index.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;

public class RowDataEntity {
    private int rowIndex;
    private int parentRowIndex = -1;
    private DynamicObject dataEntity;

    public RowDataEntity(int rowIndex, DynamicObject dataEntity) {
        this.rowIndex = rowIndex;
        this.dataEntity = dataEntity;
    }

    public RowDataEntity(int rowIndex, int parentRowIndex, DynamicObject dataEntity) {
        this(rowIndex, dataEntity);
        this.parentRowIndex = parentRowIndex;
    }

    public int getParentRowIndex() {
        return parentRowIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
