package yem.base.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

    /**
     * 日期格式yyyy-MM-dd
     */
    public static final String PATTERN_DATE = "yyyy-MM-dd";

    /**
     * 日期时间格式yyyy-MM-dd HH:mm:ss(24小时制)
     */
    public static final String PATTERN_DATE_HMS = "yyyy-MM-dd HH:mm:ss";

    /**
     * 日期格式化，格式为yyyy-MM-dd
     *
     * @param date
     * @return 日期为null时返回""
     */
    public static String formatDate(Date date) {
        return formatDate(date, PATTERN_DATE);
    }

    /**
     * 日期格式化，格式为yyyy-MM-dd HH:mm:ss
     *
     * @param date
     * @return 日期为null时返回""
     */
    public static String formatDateHms(Date date) {
        return formatDate(date, PATTERN_DATE_HMS);
    }

    /**
     * 按指定格式格式化日期
     *
     * @param date
     * @param pattern 格式，如yyyy-MM-dd
     * @return 日期为null时返回""
     */
    public static String formatDate(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        // SimpleDateFormat is not thread-safe, so each call makes its own.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 将yyyy-MM-dd格式的字符串解析为日期
     *
     * @param dateStr
     * @return 空值、文本"null"或解析失败时返回null
     */
    public static Date parseDate(String dateStr) {
        if (dateStr == null || dateStr.trim().length() == 0 || "null".equals(dateStr.trim())) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(PATTERN_DATE);
        // Impossible dates such as 2023-02-30 are refused instead of rolling into March.
        format.setLenient(false);
        try {
            // parse reads from the start and ignores what follows the date, so a time part such
            // as "2023-05-06 10:00:00" still gives 2023-05-06.
            return format.parse(dateStr.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 日期加减天数
     *
     * @param date
     * @param days 天数，负数为减
     * @return 日期为null时返回null
     */
    public static Date addDays(Date date, int days) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar days keep the time of day across daylight-saving changes, unlike adding
        // 24-hour blocks.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    /**
     * 计算两个日期相差的天数(按日历日，不看时分秒)
     *
     * @param startDate 开始日期
     * @param endDate   结束日期
     * @return endDate - startDate 的天数，结束早于开始时为负数
     */
    public static int countDays(Date startDate, Date endDate) {
        // Both dates must be non-null; unlike the other helpers here, this method has no null
        // check.
        ZoneId zone = ZoneId.systemDefault();
        // Both dates are cut to their calendar day first, so 05-15 23:00 to 05-20 01:00 is 5
        // days.
        return (int) ChronoUnit.DAYS.between(startDate.toInstant().atZone(zone).toLocalDate(),
                endDate.toInstant().atZone(zone).toLocalDate());
    }

    /**
     * 获取日期当天的开始或结束时间
     *
     * @param date
     * @param isEnd false为当天00:00:00.000，true为当天23:59:59.999
     * @return 日期为null时返回null
     */
    public static Date getStartOrEndDate(Date date, boolean isEnd) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        setTimeOfDay(calendar, isEnd);
        return calendar.getTime();
    }

    /**
     * 获取当年的第一天(00:00:00)
     */
    public static Date getCurrYearFirst() {
        // Reads the system clock and the default time zone on each call.
        return getYearFirst(new Date());
    }

    /**
     * 获取当年的最后一天(23:59:59)
     */
    public static Date getCurrYearLast() {
        return getYearLast(new Date());
    }

    /**
     * 获取日期所在年的第一天(00:00:00)
     */
    public static Date getYearFirst(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.set takes effect together at getTime, so setting the month before the day never
        // rolls a 31st into the next month.
        calendar.set(Calendar.MONTH, Calendar.JANUARY);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        setTimeOfDay(calendar, false);
        return calendar.getTime();
    }

    /**
     * 获取日期所在年的最后一天(23:59:59)
     */
    public static Date getYearLast(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.MONTH, Calendar.DECEMBER);
        calendar.set(Calendar.DAY_OF_MONTH, 31);
        // The end of the last day, so a "<=" filter keeps records made during Dec 31.
        setTimeOfDay(calendar, true);
        return calendar.getTime();
    }

    /**
     * 获取日期上一年的最后一天(23:59:59)
     */
    public static Date getLastYearEnd(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.YEAR, -1);
        // Example: 2024-05-06 gives 2023-12-31 23:59:59.999, with 999 milliseconds included.
        return getYearLast(calendar.getTime());
    }

    /**
     * 设置为当天的开始或结束时间
     */
    private static void setTimeOfDay(Calendar calendar, boolean isEnd) {
        // HOUR_OF_DAY is the 24-hour field, so 23 means 11 p.m. whatever the AM/PM field holds.
        calendar.set(Calendar.HOUR_OF_DAY, isEnd ? 23 : 0);
        calendar.set(Calendar.MINUTE, isEnd ? 59 : 0);
        calendar.set(Calendar.SECOND, isEnd ? 59 : 0);
        calendar.set(Calendar.MILLISECOND, isEnd ? 999 : 0);
    }
}
