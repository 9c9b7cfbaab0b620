// Stand-in for the host platform: user's regional formats.
package kd.bos.servicehelper.inte;

public class InteServiceHelper {
    /**
     * userId is ignored; the platform gives each user's own formats.
     */
    public static FormatObject getUserFormat(long userId) {
        return new FormatObject();
    }

    public static class FormatObject {
        private final DateFormatObject dateFormat = new DateFormatObject();

        public DateFormatObject getDateFormat() {
            return dateFormat;
        }
    }

    public static class DateFormatObject {
        public String getDateFormat() {
            return "yyyy-MM-dd";
        }

        public String getTimeFormat() {
            return "HH:mm:ss";
        }
    }
}
