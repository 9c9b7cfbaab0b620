package yem.base.common.utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * 金额转中文大写
 */
public class CnUpperCaser {

    private static final String[] DIGITS = { "零", "壹", "贰", "叁", "肆", "伍", "陆", "柒", "捌", "玖" };

    /**
     * 节内单位(个、拾、佰、仟)
     */
    private static final String[] POSITIONS = { "", "拾", "佰", "仟" };

    /**
     * 节单位，每四位一节；第四节读作"万"，与其后的"亿"合读为"万亿"
     */
    private static final String[] SECTIONS = { "", "万", "亿", "万" };

    /**
     * 数字字符串转中文大写金额，如 1001.5 → 壹仟零壹元伍角
     *
     * @param number 数字字符串
     * @return 中文大写金额，空值返回""
     */
    public static String getCnString(String number) {
        if (number == null || number.trim().length() == 0) {
            return "";
        }
        // The amount is rounded half-up to the fen, the smallest unit there is a word for.
        BigDecimal amount = new BigDecimal(number.trim()).setScale(2, RoundingMode.HALF_UP);
        String head = amount.signum() < 0 ? "负" : "";
        amount = amount.abs();
        // Checked after rounding, so "0.004" and "-0.004" both read 零元整, with no 负.
        if (amount.signum() == 0) {
            return "零元整";
        }
        BigInteger yuan = amount.toBigInteger();
        // cents is 0 to 99. For 12.34 it is 34, giving jiao 3 and fen 4.
        int cents = amount.subtract(new BigDecimal(yuan)).movePointRight(2).intValue();
        int jiao = cents / 10;
        int fen = cents % 10;

        StringBuilder result = new StringBuilder(head);
        // Below one yuan no 元 is written, so 0.5 reads 伍角.
        if (yuan.signum() > 0) {
            result.append(integerToCn(yuan.toString())).append("元");
        }
        if (cents == 0) {
            result.append("整");
            return result.toString();
        }
        if (jiao > 0) {
            result.append(DIGITS[jiao]).append("角");
        } else if (yuan.signum() > 0) {
            // A zero jiao between yuan and fen is read out: 1.05 is 壹元零伍分.
            result.append("零");
        }
        // With no yuan and no jiao nothing comes before the fen, so 0.05 reads 伍分.
        if (fen > 0) {
            result.append(DIGITS[fen]).append("分");
        }
        return result.toString();
    }

    /**
     * 整数部分转大写(不含"元")
     */
    private static String integerToCn(String digits) {
        int length = digits.length();
        // Four sections of four digits allow at most 16 digits, that is, up to
        // 9999,9999,9999,9999.
        if (length > POSITIONS.length * SECTIONS.length) {
            throw new IllegalArgumentException("金额过大，无法转换为大写：" + digits);
        }
        StringBuilder result = new StringBuilder();
        // Set after a zero digit; one 零 is written before the next non-zero digit, so a run of
        // zeros reads as a single 零, and trailing zeros are not read at all.
        boolean pendingZero = false;
        for (int i = 0; i < length; i++) {
            int digit = digits.charAt(i) - '0';
            int place = length - 1 - i;
            int position = place % POSITIONS.length;
            // Example: in "10001" the first digit has place 4, so position 0 and section 1. It
            // reads 壹万, then 零壹.
            int section = place / POSITIONS.length;
            if (digit == 0) {
                pendingZero = true;
            } else {
                if (pendingZero && result.length() > 0) {
                    result.append(DIGITS[0]);
                }
                pendingZero = false;
                result.append(DIGITS[digit]).append(POSITIONS[position]);
            }
            // At the last digit of a section its unit is written. A 万 is left out when its own
            // section is all zero: 1,0000,0001 is 壹亿零壹. The 亿 always stands, because the
            // digits above it are never all zero: 1,0000,0000,0000 is 壹万亿.
            if (position == 0 && section > 0) {
                String sectionDigits = digits.substring(Math.max(0, i - POSITIONS.length + 1), i + 1);
                if (section == 2 || !sectionDigits.matches("0+")) {
                    result.append(SECTIONS[section]);
                }
            }
        }
        return result.toString();
    }
}
