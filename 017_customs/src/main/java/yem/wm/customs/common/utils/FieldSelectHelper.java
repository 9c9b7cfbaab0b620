/*
 * Spreads the rows returned by a field-selection form over an entry grid. The first selected row
 * fills the current entry row, and each further row gets a newly created entry row. The handler
 * supplies the entry key and writes the values.
 */
package yem.wm.customs.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;

import yem.base.common.utils.YEM;

/**
 * 字段选择(yem_de_metaproperty)关闭回调的处理，写值交给 {@link FieldSelectHandler}
 */
public class FieldSelectHelper {

    private final FieldSelectHandler handler;

    public FieldSelectHelper(FieldSelectHandler handler) {
        this.handler = handler;
    }

    /**
     * 字段选择回调-分录：第一条写入当前行，其余各新增一行
     * @param actionId 回调标识
     * @param returnData 字段选择返回的数据
     * @param model 数据模型
     * @param middleField 列标识的中间部分
     */
    public void handleClosedCallBack(String actionId, Object returnData, IDataModel model, String middleField) {
        // A return value that is not a DynamicObjectCollection fails this cast with
        // ClassCastException.
        DynamicObjectCollection data = (DynamicObjectCollection) returnData;
        if (YEM.isNotEmpty(data)) {
            String entryKey = handler.getEntryKey();
            for (int i = 0; i < data.size(); i++) {
                int idx;
                if (i == 0) {
                    // With three rows selected and current row 2, the first goes to row 2. The
                    // other two go to the indexes returned by createNewEntryRow.
                    idx = model.getEntryCurrentRowIndex(entryKey);
                } else {
                    idx = model.createNewEntryRow(entryKey);
                }
                handler.updateModelValues(model, data.get(i), middleField, idx, actionId);
            }
        }
    }
}
