// Stand-in for the platform's data source cache, over the store's isc_data_source rows.
package kd.isc.iscb.platform.core.cache.data;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataSource {
    private final DynamicObject config;

    private DataSource(DynamicObject config) {
        this.config = config;
    }

    public static List<DataSource> getAllByDbLink(long dbLinkId) {
        List<DataSource> list = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("isc_data_source", new QFilter[]{new QFilter("dblink", "=", dbLinkId)})) {
            list.add(new DataSource(row));
        }
        return list;
    }

    public DynamicObject getConfig() {
        return config;
    }
}
