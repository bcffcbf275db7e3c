package br.com.nordenia.androidframework.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date formatting with the pt-BR locale and the device time zone.
 */
public class DateUtil {

    public static String format(Date date, String pattern) {
        // A new SimpleDateFormat is made on each call because the class is not thread-safe; the
        // default time zone applies.
        return new SimpleDateFormat(pattern, Util.getBRLocale()).format(date);
    }

    /**
     * "yyyy-MM-dd HH:mm", or "yyyy-MM-dd HH:mm:ss" when withSeconds is true.
     */
    public static String getTimestampAsString(Date date, boolean withSeconds) {
        return format(date, withSeconds ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm");
    }
}
