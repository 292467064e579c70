// Stand-in for the platform's integration object cache, over the store's isc_metadata_schema rows.
package kd.isc.iscb.platform.core.cache.data;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MetaDataSchema {
    public static DynamicObject getOne(List<Long> dataSourceIds, String fullName, String[] types) {
        return find(dataSourceIds, "full_name", fullName, types);
    }

    public static DynamicObject getOneByNumber(List<Long> dataSourceIds, String number, String[] types) {
        return find(dataSourceIds, "number", number, types);
    }

    private static DynamicObject find(List<Long> dataSourceIds, String field, String value, String[] types) {
        List<DynamicObject> rows = BusinessDataServiceHelper.load("isc_metadata_schema", new QFilter[]{
                new QFilter("data_source", "in", dataSourceIds), new QFilter(field, "=", value), new QFilter("type", "in", Arrays.asList(types))});
        return rows.isEmpty() ? null : rows.get(0);
    }
}
