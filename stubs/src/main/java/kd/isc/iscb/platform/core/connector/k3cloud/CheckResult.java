// Stand-in for the platform's older ERP connector: how it reads a bill query table.
package kd.isc.iscb.platform.core.connector.k3cloud;

import java.util.List;

public class CheckResult {
    /** The first cell of the first row; an error reply is a one-cell table holding the error map. */
    public static Object parseResult(Object result, Object params) {
        if (result instanceof List && !((List<?>) result).isEmpty()) {
            Object row = ((List<?>) result).get(0);
            if (row instanceof List) {
                return ((List<?>) row).isEmpty() ? null : ((List<?>) row).get(0);
            }
            return row;
        }
        return null;
    }
}
