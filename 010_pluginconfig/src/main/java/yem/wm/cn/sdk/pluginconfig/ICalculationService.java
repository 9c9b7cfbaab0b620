package yem.wm.cn.sdk.pluginconfig;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Contract for computing one value from the event's main bill object.
 */
public interface ICalculationService {
    /**
     * 获得计算后的值
     * @param billObj 事件主对象
     * @return 计算后的值
     */
    Object getValue(DynamicObject billObj);
}
