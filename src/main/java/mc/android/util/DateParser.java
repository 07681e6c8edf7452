/*
 * Parses a W3C subset of ISO 8601 with one regular expression into a UTC calendar, then shifts the
 * time by any stated offset. It formats dates back in UTC to the second, which parse reads again.
 */
package mc.android.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads ISO 8601 / W3C dates (YYYY[-MM[-DD[Thh:mm[:ss[.s+]]TZD]]], TZD being Z, +hh:mm or +hhmm)
 * and writes them in UTC without milliseconds.
 */
public class DateParser {

    private static final Pattern ISO = Pattern.compile(
            "(\\d{4})(?:-(\\d{2})(?:-(\\d{2})(?:T(\\d{2}):(\\d{2})(?::(\\d{2})(?:\\.(\\d+))?)?"
            + "(Z|[+-]\\d{2}:?\\d{2})?)?)?)?");

    public static Date parse(String text) throws DateParserException {
        // Null, or text that does not match the whole pattern after trimming, raises
        // DateParserException. Leading and trailing spaces are allowed.
        Matcher m = text == null ? null : ISO.matcher(text.trim());
        if (m == null || !m.matches()) {
            throw new DateParserException("Not an ISO 8601 date: " + text);
        }
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // clear zeroes every field, so omitted parts default to January, day 1 and midnight.
        // Example: 2014-03 gives 2014-03-01T00:00:00Z.
        cal.clear();
        cal.set(Calendar.YEAR, Integer.parseInt(m.group(1)));
        cal.set(Calendar.MONTH, m.group(2) == null ? 0 : Integer.parseInt(m.group(2)) - 1);
        cal.set(Calendar.DAY_OF_MONTH, m.group(3) == null ? 1 : Integer.parseInt(m.group(3)));
        if (m.group(4) != null) {
            cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(4)));
            cal.set(Calendar.MINUTE, Integer.parseInt(m.group(5)));
        }
        if (m.group(6) != null) {
            cal.set(Calendar.SECOND, Integer.parseInt(m.group(6)));
        }
        if (m.group(7) != null) {
            // Fractions are padded or cut to three digits: .5 becomes 500 ms and .123456 becomes
            // 123 ms.
            String fraction = (m.group(7) + "00").substring(0, 3);
            cal.set(Calendar.MILLISECOND, Integer.parseInt(fraction));
        }
        long time = cal.getTimeInMillis();
        String zone = m.group(8);
        // No zone, or Z, means UTC. Example: 10:00+05:30 gives 330 minutes, so 5.5 hours are
        // subtracted to reach 04:30 UTC; a minus sign adds them instead.
        if (zone != null && !zone.equals("Z")) {
            String digits = zone.substring(1).replace(":", "");
            int minutes = Integer.parseInt(digits.substring(0, 2)) * 60 + Integer.parseInt(digits.substring(2));
            time -= (zone.charAt(0) == '-' ? -minutes : minutes) * 60000L;
        }
        return new Date(time);
    }

    public static String getIsoDateNoMillis(Date date) {
        // A formatter is built on each call, which keeps concurrent callers apart, because
        // SimpleDateFormat holds mutable state. Locale.US keeps the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
