/*
 * Turns a Date into text with DateUtil.formatDate, then passes the result to the inherited
 * EntityWO formatting; any other value goes through unchanged.
 */
package yem.wm.cn.weboffice.weboffice2.common.wo;

import java.util.Date;

import yem.base.common.utils.DateUtil;

/**
 * @className: DateWO
 * @description: 日期对象
 */
public class DateWO extends EntityWO{

    /**
     * 日期按yyyy-MM-dd格式化；非日期的值(如动态字段已录入的文本)按原样输出
     */
    public String formatValue(Object value){
        if(value instanceof Date) {
            value = DateUtil.formatDate((Date) value);
        }
        return super.formatValue(value);
    }
}
