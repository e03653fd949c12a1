package com.elrilix.backend;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The date texts the app reads and writes (its network/TypeAdapters.kt and model/ISO8601Date.kt).
 * APP is the app's timestamp: its six fraction digits are microseconds, e.g. 123 ms is ".123000".
 */
final class Dates {

    static final String APP = "yyyy-MM-dd'T'HH:mm:ss.SSS'000'Z";
    private static final String STANDARD = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";
    private static final String DATE_ONLY = "MM/dd/yyyy";
    private static final String DAY = "yyyy-MM-dd";
    private static final long DAY_MS = 24L * 3600 * 1000;

    private Dates() {
    }

    /** The app's timestamp text, in the server's time zone. */
    static String app(long ms) {
        return new SimpleDateFormat(APP, Locale.US).format(new Date(ms));
    }

    /** ISO-8601 with real milliseconds, for fields the app reads with Gson's own Date adapter. */
    static String standard(long ms) {
        return new SimpleDateFormat(STANDARD, Locale.US).format(new Date(ms));
    }

    /** MM/dd/yyyy, the app's DateOnlyDate. */
    static String dateOnly(long ms) {
        return new SimpleDateFormat(DATE_ONLY, Locale.US).format(new Date(ms));
    }

    /** yyyy-MM-dd in the server's time zone. */
    static String day(long ms) {
        return new SimpleDateFormat(DAY, Locale.US).format(new Date(ms));
    }

    static String weekday(long ms) {
        return new SimpleDateFormat("EEEE", Locale.US).format(new Date(ms));
    }

    /**
     * Reads any date text the app or the data file gives: the app's timestamp (a trailing "Z"
     * counts as "+0000", as the app reads it; digits past the milliseconds are dropped), ISO-8601
     * with an offset, yyyy-MM-dd or MM/dd/yyyy (the last two at local midnight). Returns null for
     * null, blank, "null" or unreadable text.
     */
    static Long parse(String text) {
        if (text == null || text.isBlank() || text.equals("null")) {
            return null;
        }
        String s = text.trim().replaceFirst("(?<=\\.\\d{3})\\d{3}", "");
        String[] patterns = {"yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd'T'HH:mm:ssZ", STANDARD, "yyyy-MM-dd'T'HH:mm:ssXXX", DAY, DATE_ONLY};
        for (String pattern : patterns) {
            String candidate = pattern.endsWith("Z") && s.endsWith("Z") ? s.substring(0, s.length() - 1) + "+0000" : s;
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(candidate, position);
            if (date != null && position.getIndex() == candidate.length()) {
                return date.getTime();
            }
        }
        return null;
    }

    /** yyyy-MM-dd read in UTC, as the app's iso8601Day() writes it. */
    static Long parseUtcDay(String text) {
        if (text == null || text.isBlank() || text.equals("null")) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat(DAY, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(text.trim(), position);
        return date == null ? null : date.getTime();
    }

    static long startOfDay(long ms) {
        return parse(day(ms));
    }

    static long addDays(long ms, int days) {
        return ms + days * DAY_MS;
    }

    /**
     * Resolves a relative date written in the data file, against now:
     * "@now", "@now-3" (days), "@now+2h" (hours) give the app's timestamp; "@date", "@date+7" give
     * MM/dd/yyyy; "@day-1" gives yyyy-MM-dd; "@week", "@week+6" give MM/dd/yyyy counted from the Monday
     * of the app's current week (its DateOnlyDate.getRange: Monday of the US week, Sunday to Saturday).
     * Any other text is returned unchanged.
     */
    static String resolveMarker(String text, long now) {
        String[] kinds = {"@now", "@date", "@day", "@week"};
        for (String kind : kinds) {
            if (!text.startsWith(kind)) {
                continue;
            }
            String offset = text.substring(kind.length());
            long ms = now;
            if (kind.equals("@week")) {
                Calendar monday = Calendar.getInstance(Locale.US);
                monday.setTimeInMillis(now);
                monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
                ms = monday.getTimeInMillis();
            }
            if (!offset.isEmpty()) {
                boolean hours = offset.endsWith("h");
                String number = hours ? offset.substring(0, offset.length() - 1) : offset;
                if (!number.matches("[+-]\\d+")) {
                    return text;
                }
                long amount = Long.parseLong(number.startsWith("+") ? number.substring(1) : number);
                ms += hours ? amount * 3600 * 1000 : amount * DAY_MS;
            }
            switch (kind) {
                case "@now":
                    return app(ms);
                case "@date":
                case "@week":
                    return dateOnly(ms);
                default:
                    return day(ms);
            }
        }
        return text;
    }
}
