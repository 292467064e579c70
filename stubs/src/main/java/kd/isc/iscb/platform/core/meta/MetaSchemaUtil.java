// Stand-in for the platform's metadata sync: asks the connection's connector for an integration
// object and stores every entity and enum it returns as an isc_metadata_schema row.
package kd.isc.iscb.platform.core.meta;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

public class MetaSchemaUtil {
    @SuppressWarnings("unchecked")
    public static void syncMetaSchema(long id) {
        DynamicObject schema = BusinessDataServiceHelper.loadSingleFromCache(id, "isc_metadata_schema");
        Object dataSourceId = schema.get("data_source");
        DynamicObject dataSource = BusinessDataServiceHelper.loadSingleFromCache(dataSourceId, "isc_data_source");
        DynamicObject cfg = BusinessDataServiceHelper.loadSingleFromCache(dataSource.get("dblink"), "isc_database_link");
        ConnectionFactory factory;
        try {
            factory = (ConnectionFactory) Class.forName(cfg.getString("connector")).newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        ConnectionWrapper cn = factory.create(cfg);
        for (Map<String, Object> item : factory.getEntityInfoWithParams(cn, schema.getString("full_name"), new HashMap<>())) {
            List<DynamicObject> found = BusinessDataServiceHelper.load("isc_metadata_schema", new QFilter[]{
                    new QFilter("data_source", "=", dataSourceId), new QFilter("number", "=", item.get("name"))});
            DynamicObject row = found.isEmpty() ? new DynamicObject("isc_metadata_schema") : found.get(0);
            row.set("number", String.valueOf(item.get("name")));
            row.set("full_name", item.get("full_name"));
            row.set("type", item.get("type"));
            row.set("data_source", dataSourceId);
            DynamicObjectCollection props = new DynamicObjectCollection(row);
            Object properties = item.get("properties");
            for (Map<String, Object> p : properties == null ? Collections.<Map<String, Object>>emptyList() : (List<Map<String, Object>>) properties) {
                DynamicObject prop = new DynamicObject("prop_entryentity");
                prop.set("prop_name", p.get("name"));
                prop.set("prop_remark", p.get("remark"));
                prop.set("data_type", p.get("data_type"));
                prop.set("data_schema", p.get("data_schema"));
                prop.set("is_primary_key", p.get("is_primary_key"));
                props.add(prop);
            }
            row.set("prop_entryentity", props);
            BusinessDataServiceHelper.save(row);
        }
    }
}
