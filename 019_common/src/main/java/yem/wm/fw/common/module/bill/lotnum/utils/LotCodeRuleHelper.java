/*
 * Static entry point for lot code generation. Each call builds a new LotCodeRuleProcessor and
 * returns its result, a map from entry row seq to a generated lot code or error text. No state is
 * kept between calls.
 */
package yem.wm.fw.common.module.bill.lotnum.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 描述:批号规则生成入口
 */
public class LotCodeRuleHelper {

    /**
     *
     * @param dataEntity 单据数据
     * @param params
     * <key,value>
     *     {"entryfield":"billentry"}--分录标识
     *     {"material","material"}--material(字段名)
     *     {"lotmap","lotnumber"}--lotnumber(字段名)
     * @return 分录行号与生成的批号
     */
    public static Map<Integer, String> getLotCode(DynamicObject dataEntity, Map<String, String> params) {
        LotCodeRuleProcessor lcr = new LotCodeRuleProcessor();
        return lcr.getLotCode(dataEntity,params);
    }

    /**
     * Also hands the caller's own entry collection to the processor, together with the bill and
     * the parameter map.
     */
    public static Map<Integer, String> getLotCode(DynamicObject dataEntity, DynamicObjectCollection entryEntitys, Map<String, String> params) {
        LotCodeRuleProcessor lcr = new LotCodeRuleProcessor();
        return lcr.getLotCode(dataEntity,entryEntitys, params);
    }

}
