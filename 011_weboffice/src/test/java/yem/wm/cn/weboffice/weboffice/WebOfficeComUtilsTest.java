/*
 * Checks that data type C with precision 0 falls back to four decimals with thousands separators:
 * 1234567.891 becomes 1,234,567.8910.
 */
package yem.wm.cn.weboffice.weboffice;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

/** WebOffice取值转文本：按数据类型和精度格式化字段值。 */
public class WebOfficeComUtilsTest {

    @Test
    public void anAmountWithNoPrecisionSetTakesTheSystemPrecisionWithThousandsSeparators() {
        assertEquals("1,234,567.8910", WebOfficeComUtils.objecttransformation(new BigDecimal("1234567.891"), "C", 0));
    }
}
