// Stand-in for the platform's query options carried in the requires map.
package kd.isc.iscb.util.connector;

import java.util.Map;

import kd.isc.iscb.util.dt.D;

public class TableUtil {
    public static boolean useBatchQuery(Map<String, Object> requires) {
        return D.x(requires.get("$use_batch_query"));
    }

    public static int getBatchSize(Map<String, Object> requires, int defaultSize) {
        int size = D.i(requires.get("$batch_size"));
        return size > 0 ? size : defaultSize;
    }
}
