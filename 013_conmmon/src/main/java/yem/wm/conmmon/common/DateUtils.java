package yem.wm.conmmon.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import yem.base.common.utils.DateUtil;

/**
 * 日期工具
 */
public class DateUtils {

    /**
     * 按指定格式将字符串解析为日期
     *
     * @param date    日期字符串
     * @param pattern 格式，如yyyy-MM-dd
     * @return 空值或解析失败时返回null
     */
    public static Date formatDate(String date, String pattern) {
        // A new SimpleDateFormat is made on every call because the class is not thread-safe and
        // must not be shared.
        return parse(date, new SimpleDateFormat(pattern));
    }

    /**
     * 按指定格式解析英文日期字符串，如"Jan 05, 2024 10:00:00 AM"
     *
     * @param date    日期字符串
     * @param pattern 格式，如MMM dd, yyyy hh:mm:ss
     * @return 空值或解析失败时返回null
     */
    public static Date formatDateLocale(String date, String pattern) {
        // Month names such as "Jan" are English whatever the server's locale is.
        return parse(date, new SimpleDateFormat(pattern, Locale.ENGLISH));
    }

    /**
     * 按指定格式将日期格式化为字符串
     *
     * @param date    日期
     * @param pattern 格式，如yyyy-MM-dd HH:mm:ss
     * @return 日期为null时返回null
     */
    public static String getData(Date date, String pattern) {
        if (date == null) {
            return null;
        }
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 获取日期所在月的第一天 00:00:00.000
     *
     * @param date
     * @return
     */
    public static Date getMinMonthDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // getActualMinimum is always 1 here; only the time of day is then moved to the start.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        return DateUtil.getStartOrEndDate(calendar.getTime(), false);
    }

    /**
     * 获取日期所在月的最后一天 23:59:59.999
     *
     * @param date
     * @return
     */
    public static Date getMaxMonthDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // getActualMaximum follows the month's length, for example 29 for February 2024 and 28 for
        // February 2023.
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        return DateUtil.getStartOrEndDate(calendar.getTime(), true);
    }

    /**
     * 获取本年第一天 00:00:00.000
     *
     * @return
     */
    public static Date getCurrentFirstOfYear() {
        return DateUtil.getCurrYearFirst();
    }

    /**
     * 获取本年最后一天 23:59:59.999
     *
     * @return
     */
    public static Date getCurrentLastOfYear() {
        return DateUtil.getCurrYearLast();
    }

    private static Date parse(String date, SimpleDateFormat format) {
        // Null, empty or whitespace-only input returns null without trying the pattern.
        if (date == null || date.trim().length() == 0) {
            return null;
        }
        // The format is lenient by default, so an out-of-range value rolls over: "2024-13-01" read
        // as yyyy-MM-dd gives 2025-01-01.
        try {
            // parse reads from the start and ignores what follows the pattern, so
            // "2024/3/5 0:00:00" read as yyyy/MM/dd gives 2024-03-05.
            return format.parse(date.trim());
        } catch (ParseException e) {
            // The failure is only printed, and callers get null just as for blank input.
            e.printStackTrace();
            return null;
        }
    }
}
