/*
 * Plain text mark type that adds no config fields or formatting of its own; each override only
 * forwards to EntityWO.
 */
package yem.wm.cn.weboffice.weboffice2.common.wo;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * description: 文本对象
 **/

public class TextWO extends EntityWO {

    @Override
    public void dataEntity(DynamicObject dataEntity) {
        super.dataEntity(dataEntity);
    }

    @Override
    public Map<String, Object> prepareConfigFields() {
        return super.prepareConfigFields();
    }

    @Override
    public String formatValue(Object value) {
        return super.formatValue(value);
    }
}
