package yem.wm.customs.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * 字段选择回调处理：由使用 {@link FieldSelectHelper} 的插件实现，决定选中的字段写入哪个分录、哪些列
 */
public interface FieldSelectHandler {

    /**
     * 字段写入的分录标识
     */
    String getEntryKey();

    /**
     * 将选中的一行字段信息(yem_number、yem_name、yem_datatype)写入数据模型
     * @param model 数据模型
     * @param dynamicObject 选中的字段信息
     * @param middleField 列标识的中间部分
     * @param idx 分录行号
     * @param actionId 回调标识
     */
    void updateModelValues(IDataModel model, DynamicObject dynamicObject, String middleField, int idx, String actionId);
}
