// Stand-in for the platform utility library's value conversions.
package kd.isc.iscb.util.dt;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class D {
    /** Text, or null for null or blank. */
    public static String s(Object o) {
        if (o == null) {
            return null;
        }
        String s = o.toString();
        return s.trim().isEmpty() ? null : s;
    }

    public static boolean x(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        if (o instanceof Number) {
            return ((Number) o).intValue() != 0;
        }
        String s = s(o);
        return s != null && ("true".equalsIgnoreCase(s.trim()) || "1".equals(s.trim()));
    }

    public static int i(Object o) {
        return o instanceof Number ? ((Number) o).intValue() : s(o) == null ? 0 : n(o).intValue();
    }

    public static long l(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : s(o) == null ? 0L : n(o).longValue();
    }

    public static BigDecimal n(Object o) {
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        return s(o) == null ? null : new BigDecimal(o.toString().trim());
    }

    public static Date t(Object o) {
        if (o instanceof Date || o == null) {
            return (Date) o;
        }
        if (o instanceof Number) {
            return new Date(((Number) o).longValue());
        }
        String s = o.toString().trim().replace('T', ' ');
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException(s, e);
        }
    }

    public static boolean isLong(String s) {
        try {
            Long.parseLong(s.trim());
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
