package yem.wm.cn.weboffice.weboffice;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import cn.hutool.core.convert.NumberWordFormatter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.BigDecimalUtils;

public class WebOfficeComUtils {
    /**
     * SimpleDateFormat is not thread-safe, so formatDate, formatDateHms and parseDate lock each
     * shared static instance while using it. HH is the 24-hour clock.
     */
    private static DateFormat format = new SimpleDateFormat("yyyy-MM-dd"); //日期格式化类yyyy-MM-dd
    private static DateFormat formatHms = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); //日期格式化类yyyy-MM-dd HH:mm:ss
    /**
     * Holds the month names for the English date formats; datetoEnglishdate or
     * datetoEnglishdatenoday fills it on first use.
     */
    private static List<String> endate = new ArrayList<>();

    /**
     * 按类型和精度将对象转换为字符串
     *
     * @param obj
     * @return String
     */
    public static String objecttransformation(Object obj, String type, int accuracy) {
        // Starts empty, so a null obj returns an empty string rather than the text "null".
        String currencystring = "";
        // Records whether a branch below recognised the runtime type; if none did, the value falls
        // back to String.valueOf at the end.
        boolean isinstanceof = false;
        if (obj != null) {
            // Integer and Long keep their plain decimal text and ignore accuracy; only the H code
            // changes them.
            if (obj instanceof Integer) {
                Integer value1 = (Integer) obj;
                int value = value1.intValue();
                currencystring = String.valueOf(value);


                // H replaces the digits with the upper-cased English words from SetAmountInWords.
                if ("H".equals(type)) {
                    currencystring = WebOfficeComUtils.SetAmountInWords(BigDecimalUtils.toBigDecimal(value));
                }
                isinstanceof = true;
            } else if (obj instanceof String) {
                String s = (String) obj;
                currencystring = s;
                isinstanceof = true;
            } else if (obj instanceof Double) {
                Double f1 = (Double) obj;
                double d = f1.doubleValue();
                // new BigDecimal(double) keeps the exact binary value, so 0.1 becomes
                // 0.1000000000000000055...; rounding through toBigDecimal1 turns it into "0.10" at
                // accuracy 2.
                BigDecimal f = new BigDecimal(d);

                // A positive accuracy is the number of decimal places; zero or negative uses
                // getsyspr, which gives 4, so 2.5 becomes "2.5000".
                if (accuracy > 0) {
                    currencystring = WebOfficeComUtils.toBigDecimal1(f, accuracy).toString();
                    isinstanceof = true;
                } else {
                    currencystring = WebOfficeComUtils.toBigDecimal1(f, WebOfficeComUtils.getsyspr(type)).toString();
                    isinstanceof = true;
                }

                // H overrides the rounded text and spells the unrounded value, so accuracy has no
                // effect on the words.
                if ("H".equals(type)) {
                    currencystring = WebOfficeComUtils.SetAmountInWords(BigDecimalUtils.toBigDecimal(f));
                    isinstanceof = true;
                }
            } else if (obj instanceof Float) {
                Float f1 = (Float) obj;
                float f1f = f1.floatValue();
                // Float follows the same path as Double; the widened value carries its binary
                // error, e.g. 0.1f is 0.100000001490116..., which rounds to 0.1000 at four places.
                BigDecimal f = new BigDecimal(f1f);

                if (accuracy > 0) {
                    currencystring = WebOfficeComUtils.toBigDecimal1(f, accuracy).toString();
                    isinstanceof = true;
                } else {
                    currencystring = WebOfficeComUtils.toBigDecimal1(f, WebOfficeComUtils.getsyspr(type)).toString();
                    isinstanceof = true;
                }

                if ("H".equals(type)) {
                    currencystring = WebOfficeComUtils.SetAmountInWords(BigDecimalUtils.toBigDecimal(f));
                    isinstanceof = true;
                }
            } else if (obj instanceof Long) {
                Long l = (Long) obj;
                long value = l.longValue();
                currencystring = String.valueOf(value);

                if ("H".equals(type)) {
                    currencystring = WebOfficeComUtils.SetAmountInWords(BigDecimalUtils.toBigDecimal(value));
                }
                isinstanceof = true;
            } else if (obj instanceof Boolean) {
                Boolean b = (Boolean) obj;
                boolean value = b.booleanValue();
                currencystring = String.valueOf(value);
                isinstanceof = true;
            } else if (obj instanceof Date) {
                Date d = (Date) obj;
                if (null != type && type.equals("E")) {
                    currencystring = WebOfficeComUtils.datetochinadate(d);
                } else if (null != type && type.equals("F")) {
                    currencystring = WebOfficeComUtils.datetochinadatenoday(d);
                } else if (null != type && type.equals("I")) {
                    currencystring = WebOfficeComUtils.datetoEnglishdate(d);
                } else if (null != type && type.equals("J")) {
                    currencystring = WebOfficeComUtils.datetoEnglishdatenoday(d);
                } else {
                    currencystring = WebOfficeComUtils.formatDate(d).toString();
                }

                isinstanceof = true;
            } else if (obj instanceof BigDecimal) {
                BigDecimal f = (BigDecimal) obj;
                // The rounded text is computed first and replaced only for C with 1 to 4 places or
                // for H; C with 5 or more places keeps the plain rounded text without separators.
                if (accuracy > 0) {
                    currencystring = WebOfficeComUtils.toBigDecimal1(f, accuracy).toString();
                    // A null type gets no separators.
                    if ("C".equals(type)) {
                        int sysnum = accuracy;
                        DecimalFormat df1 = null;
                        // The pattern's decimal count equals the places already set, so
                        // DecimalFormat only adds grouping; e.g. 1234567.891 at accuracy 2 gives
                        // "1,234,567.89".
                        switch (sysnum) {
                            case 1:
                                df1 = new DecimalFormat("###,##0.0");
                                currencystring = df1.format(WebOfficeComUtils.toBigDecimal1(f, accuracy));
                                break;
                            case 2:
                                df1 = new DecimalFormat("###,##0.00");
                                currencystring = df1.format(WebOfficeComUtils.toBigDecimal1(f, accuracy));
                                break;
                            case 3:
                                df1 = new DecimalFormat("###,##0.000");
                                currencystring = df1.format(WebOfficeComUtils.toBigDecimal1(f, accuracy));
                                break;
                            case 4:
                                df1 = new DecimalFormat("###,##0.0000");
                                currencystring = df1.format(WebOfficeComUtils.toBigDecimal1(f, accuracy));
                                break;
                        }
                    } else if ("H".equals(type)) {
                        currencystring = WebOfficeComUtils.SetAmountInWords(BigDecimalUtils.toBigDecimal(f));
                    }
                    isinstanceof = true;
                } else {
                    // A non-positive accuracy falls back to getsyspr, as for Double and Float.
                    currencystring = WebOfficeComUtils.toBigDecimal1(f, WebOfficeComUtils.getsyspr(type)).toString();
                    if ("C".equals(type)) {
                        // getsyspr returns 4, so this switch takes case 4 and the grouping pattern
                        // has four decimals; e.g. 1234.5 gives "1,234.5000".
                        int sysnum = WebOfficeComUtils.getsyspr(type);
                        DecimalFormat df1 = null;
                        switch (sysnum) {
                            case 1:
                                df1 = new DecimalFormat("###,##0.0");
                                currencystring = df1.format(WebOfficeComUtils.toBigDecimal1(f, WebOfficeComUtils.getsyspr(type)));
                                break;
                            case 2:
                                df1 = new DecimalFormat("###,##0.00");
                                currencystring = df1.format(WebOfficeComUtils.toBigDecimal1(f, WebOfficeComUtils.getsyspr(type)));
                                break;
                            case 3:
                                df1 = new DecimalFormat("###,##0.000");
                                currencystring = df1.format(WebOfficeComUtils.toBigDecimal1(f, WebOfficeComUtils.getsyspr(type)));
                                break;
                            case 4:
                                df1 = new DecimalFormat("###,##0.0000");
                                currencystring = df1.format(WebOfficeComUtils.toBigDecimal1(f, WebOfficeComUtils.getsyspr(type)));
                                break;
                        }
                    } else if ("H".equals(type)) {
                        currencystring = WebOfficeComUtils.SetAmountInWords(BigDecimalUtils.toBigDecimal(f));
                    }
                    isinstanceof = true;
                }
            }

            // Types not matched above, such as Short or other Number subclasses, use their own
            // toString text.
            if (!isinstanceof) {
                currencystring = String.valueOf(obj);
            }
        }

        return currencystring;
    }

    public static String SetAmountInWords(BigDecimal amount) {
        // Passes the amount's decimal string to Hutool's NumberWordFormatter, which writes the
        // number in English words, and then upper-cases the result.
        String val = NumberWordFormatter.format(amount.toString());
        return val.toUpperCase();
    }

    public static BigDecimal toBigDecimal(BigDecimal obj) {
        // Null maps to the shared zero from BigDecimalUtils instead of throwing.
        if (obj == null) return BigDecimalUtils.zero;
        String bigSub = obj.toString();
        // If every decimal digit is zero, the digits are dropped (12.00 becomes 12). Any nonzero
        // fraction is set to exactly four places, half-up, so 12.5 becomes 12.5000 and 1.23456
        // becomes 1.2346.
        if (bigSub.contains(".")) {
            String bigEnd = bigSub.substring(bigSub.lastIndexOf(".") + 1);
            int bigZero = Integer.valueOf(bigEnd);
            if (bigZero == 0) {
                return obj.setScale(0, BigDecimal.ROUND_HALF_UP);//四舍五入
            } else {
                return obj.setScale(4, BigDecimal.ROUND_HALF_UP);//四舍五入
            }
        } else {
            return obj.setScale(0, BigDecimal.ROUND_HALF_UP);//四舍五入
        }
    }

    public static BigDecimal toBigDecimal1(BigDecimal obj, int accuracy) {
        if (obj == null) return BigDecimalUtils.zero;
        // The result is obj rounded half-up to accuracy places, so 1.005 at 2 gives 1.01 and 7 at
        // 2 gives 7.00.
        String bigSub = obj.toString();
        if (bigSub.contains(".")) {
            String bigEnd = bigSub.substring(bigSub.lastIndexOf(".") + 1);
            char[] array = bigEnd.toCharArray();
            boolean isint = true;
            for (char ch : array) {
                Integer intbigEnd = Integer.valueOf(ch);
                int bigZero = intbigEnd.intValue();
                if (bigZero > 0) {
                    isint = false;
                    break;
                }
            }
            if (isint) {
                return obj.setScale(accuracy, BigDecimal.ROUND_HALF_UP);//四舍五入

            } else {
                return obj.setScale(accuracy, BigDecimal.ROUND_HALF_UP);//四舍五入
            }
        } else {
            return obj.setScale(accuracy, BigDecimal.ROUND_HALF_UP);//四舍五入
        }
    }

    public static int getsyspr(String type) {
        // Returns 4 for any type passed in; objecttransformation uses it as its default number of
        // decimal places.
        int yem_accuracy = 0;
        return 4;
    }

    //转化为中文日期格式 2021年12月13日
    public static String datetochinadate(Date date) {
        String datechinses = "";
        // Formats the date to yyyy-MM-dd with a new formatter made for this call, so no lock is
        // needed. Parsing each part as an integer drops leading zeros, so month 05 appears as 5.
        String dateNowStr = new SimpleDateFormat("yyyy-MM-dd").format(date).toString();
        String[] strNow = dateNowStr.split("-");
        Integer year = Integer.parseInt(strNow[0]);
        Integer month = Integer.parseInt(strNow[1]);
        Integer day = Integer.parseInt(strNow[2]);
        // The year, month and day suffixes are loaded through ResManager from yem-base resources,
        // so the text can differ by language.
        datechinses = year + ResManager.loadKDString("年", "WebOfficeComUtils_0", "yem-base", new Object[0]) + month + ResManager.loadKDString("月", "WebOfficeComUtils_1", "yem-base", new Object[0]) + day + ResManager.loadKDString("日", "WebOfficeComUtils_2", "yem-base", new Object[0]);
        return datechinses;
    }

    //转化为中文日期格式 2021年12月
    public static String datetochinadatenoday(Date date) {
        String datechinses = "";
        String dateNowStr = new SimpleDateFormat("yyyy-MM-dd").format(date).toString();
        String[] strNow = dateNowStr.split("-");
        Integer year = Integer.parseInt(strNow[0]);
        Integer month = Integer.parseInt(strNow[1]);
        Integer day = Integer.parseInt(strNow[2]);
        // Builds the same text as datetochinadate but stops after the month suffix.
        datechinses = year + ResManager.loadKDString("年", "WebOfficeComUtils_0", "yem-base", new Object[0]) + month + ResManager.loadKDString("月", "WebOfficeComUtils_1", "yem-base", new Object[0]);
        return datechinses;
    }

    //转化为英文日期格式 13 June ,2021
    public static String datetoEnglishdate(Date date) {
        String dateNowStr = new SimpleDateFormat("yyyy-MM-dd").format(date).toString();
        String[] strNow = dateNowStr.split("-");
        String dateen = "";
        // On first use the list is filled with the twelve English month names, which both English
        // formatters then share; index month - 1 picks the name.
        if (endate.isEmpty()) {
            endate.add("January");
            endate.add("February");
            endate.add("March");
            endate.add("April");
            endate.add("May");
            endate.add("June");
            endate.add("July");
            endate.add("August");
            endate.add("September");
            endate.add("October");
            endate.add("November");
            endate.add("December");
        }
        Integer year = Integer.parseInt(strNow[0]);
        Integer month = Integer.parseInt(strNow[1]);
        Integer day = Integer.parseInt(strNow[2]);
        // The month comes from the formatted string, so it is 1 to 12 and one case matches. The
        // output is the unpadded day, a space, the month name, a space and a comma, then the year.
        switch (month) {
            case 1:
                String January = endate.get(0);
                dateen = day + " " + January + " ," + year;
                break;
            case 2:
                String February = endate.get(1);
                dateen = day + " " + February + " ," + year;
                break;
            case 3:
                String March = endate.get(2);
                dateen = day + " " + March + " ," + year;
                break;
            case 4:
                String April = endate.get(3);
                dateen = day + " " + April + " ," + year;
                break;
            case 5:
                String May = endate.get(4);
                dateen = day + " " + May + " ," + year;
                break;
            case 6:
                String June = endate.get(5);
                dateen = day + " " + June + " ," + year;
                break;
            case 7:
                String July = endate.get(6);
                dateen = day + " " + July + " ," + year;
                break;
            case 8:
                String August = endate.get(7);
                dateen = day + " " + August + " ," + year;
                break;
            case 9:
                String September = endate.get(8);
                dateen = day + " " + September + " ," + year;
                break;
            case 10:
                String October = endate.get(9);
                dateen = day + " " + October + " ," + year;
                break;
            case 11:
                String November = endate.get(10);
                dateen = day + " " + November + " ," + year;
                break;
            case 12:
                String December = endate.get(11);
                dateen = day + " " + December + " ," + year;
                break;
        }
        return dateen;
    }

    //转化为英文日期格式 June,2021
    public static String datetoEnglishdatenoday(Date date) {
        String dateNowStr = new SimpleDateFormat("yyyy-MM-dd").format(date).toString();
        String[] strNow = dateNowStr.split("-");
        String dateen = "";
        if (endate.isEmpty()) {
            endate.add("January");
            endate.add("February");
            endate.add("March");
            endate.add("April");
            endate.add("May");
            endate.add("June");
            endate.add("July");
            endate.add("August");
            endate.add("September");
            endate.add("October");
            endate.add("November");
            endate.add("December");
        }
        Integer year = Integer.parseInt(strNow[0]);
        Integer month = Integer.parseInt(strNow[1]);
        Integer day = Integer.parseInt(strNow[2]);
        // The output is the month name, a comma with no space, then the year.
        switch (month) {
            case 1:
                String January = endate.get(0);
                dateen = January + "," + year;
                break;
            case 2:
                String February = endate.get(1);
                dateen = February + "," + year;
                break;
            case 3:
                String March = endate.get(2);
                dateen = March + "," + year;
                break;
            case 4:
                String April = endate.get(3);
                dateen = April + "," + year;
                break;
            case 5:
                String May = endate.get(4);
                dateen = May + "," + year;
                break;
            case 6:
                String June = endate.get(5);
                dateen = June + "," + year;
                break;
            case 7:
                String July = endate.get(6);
                dateen = July + "," + year;
                break;
            case 8:
                String August = endate.get(7);
                dateen = August + "," + year;
                break;
            case 9:
                String September = endate.get(8);
                dateen = September + "," + year;
                break;
            case 10:
                String October = endate.get(9);
                dateen = October + "," + year;
                break;
            case 11:
                String November = endate.get(10);
                dateen = November + "," + year;
                break;
            case 12:
                String December = endate.get(11);
                dateen = December + "," + year;
                break;
        }
        return dateen;
    }

    /**
     * 日期格式化，格式为yyyy-MM-dd
     *
     * @param date
     * @return
     */
    public static String formatDate(Date date) {
        String datestr = "";
        if (date != null) {
            synchronized (format) {
                datestr = format.format(date);
            }
        }
        return datestr;
    }

    /**
     * 日期格式化，格式为yyyy-MM-dd HH:mm:ss
     *
     * @param date
     * @return
     */
    public static String formatDateHms(Date date) {
        String datestr = "";
        if (date != null) {
            synchronized (formatHms) {
                datestr = formatHms.format(date);
            }
        }
        return datestr;
    }

    /**
     * 将yyyy-MM-dd格式的字符串解析为日期，空值或解析失败时返回null
     *
     * @param datestr
     * @return Date
     */
    public static Date parseDate(String datestr) {
        Date date = null;
        // Blank input or the literal text "null" returns null without parsing.
        if (!StringUtils.isNotBlank(datestr) || "null".equals(datestr)) {
            return date;
        }
        try {
            // SimpleDateFormat is lenient by default, so an out-of-range month such as 13 rolls
            // into the next year, and any text after a valid yyyy-MM-dd prefix is ignored.
            synchronized (format) {
                date = format.parse(datestr);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }

    public static long getMaterialGroupId(long materialId) {
        // Stays 0 when no detail row matches, so 0 means no group was found.
        long yem_materialgroupid = 0;
        QFilter qFilter1 = new QFilter("material", "=", materialId);
        // Loads every material-group detail row for the material, together with its standard and
        // group references.
        DynamicObject[] groups = BusinessDataServiceHelper.load("bd_materialgroupdetail", "standard,group,material", new QFilter[]{qFilter1});
        for (int i = 0; i < groups.length; i++) {
            DynamicObject standard = (DynamicObject) groups[i].get("standard");
            DynamicObject group = (DynamicObject) groups[i].get("group");
            // Only rows whose standard has the number JBFLBZ count; if several match, the last one
            // loaded wins.
            if (standard.getString("number").equals("JBFLBZ")) {
                yem_materialgroupid = group.getLong("id");
            }
        }
        return yem_materialgroupid;
    }

}
