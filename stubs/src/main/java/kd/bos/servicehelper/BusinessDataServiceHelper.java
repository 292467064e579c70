// Stand-in for the platform's data service: an in-memory store of DynamicObject rows per entity name.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private static final Map<String, List<DynamicObject>> STORE = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(1000);

    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        List<DynamicObject> rows = load(entity, new QFilter[]{new QFilter("id", "=", pk)});
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject row : STORE.getOrDefault(entity, new ArrayList<>())) {
            boolean match = true;
            for (QFilter filter : filters) {
                match &= filter.test(row);
            }
            if (match) {
                result.add(row);
            }
        }
        return result;
    }

    /** Adds the row, giving it an id when it has none; a row already stored is kept as it is. */
    public static DynamicObject save(DynamicObject row) {
        if (row.getPkValue() == null) {
            row.set("id", IDS.incrementAndGet());
        }
        List<DynamicObject> rows = STORE.computeIfAbsent(row.getEntityName(), k -> new CopyOnWriteArrayList<>());
        if (!rows.contains(row)) {
            rows.add(row);
        }
        return row;
    }
}
