/*
 * Holds status codes as public static String fields, each named Status_ plus the same digits it
 * holds, so callers compare them with text such as "200" rather than with numbers.
 */
package yem.wm.cs.trade.common;

/**
 * @Description 常量工具类
 */
public class ConstantUtils {

    /**
     * The values are strings, not ints, so a numeric code must be converted to text before it is
     * compared with these fields.
     */
    public static String Status_200 = "200";
    public static String Status_201 = "201";
    public static String Status_202 = "202";
    public static String Status_205 = "205";
    public static String Status_207 = "207";
    public static String Status_208 = "208";
    public static String Status_209 = "209";
    public static String Status_213 = "213";
    public static String Status_215 = "215";
    public static String Status_218 = "218";
    public static String Status_219 = "219";
    public static String Status_105 = "105";
    public static String Status_110 = "110";
    public static String Status_101 = "101";
    public static String Status_102 = "102";
    public static String Status_103 = "103";
    public static String Status_104 = "104";
    public static String Status_106 = "106";
    public static String Status_107 = "107";
    public static String Status_108 = "108";
    public static String Status_109 = "109";
    public static String Status_111 = "111";
    public static String Status_112 = "112";
    public static String Status_113 = "113";
    public static String Status_114 = "114";
    public static String Status_115 = "115";
    public static String Status_116 = "116";
    public static String Status_117 = "117";
    public static String Status_118 = "118";
    public static String Status_119 = "119";
    public static String Status_120 = "120";
    public static String Status_121 = "121";

    /**
     * This group adds codes not declared in the lists above, grouped apart from them rather than
     * in numeric order.
     */
    public static String Status_199 = "199";
    public static String Status_203 = "203";
    public static String Status_214 = "214";
    public static String Status_223 = "223";
    public static String Status_404 = "404";


}
