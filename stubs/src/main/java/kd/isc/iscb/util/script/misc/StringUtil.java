// Stand-in for the platform script library's string helpers.
package kd.isc.iscb.util.script.misc;

import java.util.List;
import java.util.stream.Collectors;

public class StringUtil {
    public static String join(List<?> items, String separator) {
        return items.stream().map(String::valueOf).collect(Collectors.joining(separator));
    }
}
