// Stand-in for the platform's collection helper.
package kd.isc.iscb.platform.core.util;

import java.util.Collection;

public class CollectionUtils {
    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
