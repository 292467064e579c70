// Stand-in for the platform utility library's string helpers.
package kd.isc.iscb.util.misc;

public class StringUtil {
    /** The messages of the exception and its causes, one a line. */
    public static String getCascadeMessage(Throwable e) {
        StringBuilder sb = new StringBuilder();
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t.getMessage() != null && sb.indexOf(t.getMessage()) < 0) {
                sb.append(sb.length() == 0 ? "" : "\n").append(t.getMessage());
            }
        }
        return sb.length() == 0 ? e.toString() : sb.toString();
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
