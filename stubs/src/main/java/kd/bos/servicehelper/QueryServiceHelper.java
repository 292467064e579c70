// Stand-in for the platform's query service, over the in-memory store of BusinessDataServiceHelper.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> rows = BusinessDataServiceHelper.load(entity, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }
}
