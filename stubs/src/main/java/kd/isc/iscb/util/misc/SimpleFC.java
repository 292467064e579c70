// Stand-in for the platform's flow control: at most the connection's max_tps visits a second per key.
package kd.isc.iscb.util.misc;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;

public class SimpleFC {
    private static final Map<Object, Deque<Long>> VISITS = new ConcurrentHashMap<>();

    /** The key is the connection id; the limit is the max_tps of that stored connection. */
    public static void visit(Object key) {
        DynamicObject cfg = BusinessDataServiceHelper.loadSingleFromCache(key, "isc_database_link");
        int max = cfg == null ? 0 : D.i(cfg.get("max_tps"));
        if (max <= 0) {
            return;
        }
        Deque<Long> times = VISITS.computeIfAbsent(key, k -> new ArrayDeque<>());
        synchronized (times) {
            long now = System.currentTimeMillis();
            while (!times.isEmpty() && times.peekFirst() <= now - 1000) {
                times.pollFirst();
            }
            if (times.size() >= max) {
                D.sleep(times.peekFirst() + 1000 - now);
                times.pollFirst();
            }
            times.addLast(System.currentTimeMillis());
        }
    }
}
