/*
 * Saves the platform records for one connection to a local ErpServer, then drives the connector
 * through one bill in a fixed order: connection test, metadata sync, a save with follow-up
 * actions, and a filtered query back. connect must run first, because sync finds the data source
 * through the saved config's id and the schema by that data source and the bill's full name. The
 * server runs on a port chosen at start and is stopped in the finally block whether or not a step
 * throws.
 */
package isc.example;

import erp.stub.ErpServer;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3CloudWebApiFactory;
import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * Does the platform's part: starts the ERP stand-in, stores a connection config pointing at it, a
 * data source and the integration objects to sync, and walks the connector through one bill.
 */
public class ConnectorExample {
    public static final String APP_ID = "isc_demo_app";
    public static final String APP_SECRET = "isc_demo_secret";
    public static final String ACCOUNT = "isc_demo_account";
    public static final String BILL = "DEMO_SaleBill";

    public static void main(String[] args) throws Exception {
        // Port 0 lets the system choose a free port; connect reads the real one back through
        // getPort, so the config always points at this server.
        ErpServer erp = new ErpServer(0, APP_ID, APP_SECRET, ACCOUNT).start();
        try {
            ConnectionWrapper cn = connect(erp);
            K3CloudWebApiFactory factory = (K3CloudWebApiFactory) cn.getFactory();
            factory.test(cn);
            System.out.println("1. test connection: passed");

            sync(cn, BILL);
            // get(0) throws if no schema has number BILL; here it is the one connect saved and
            // sync then updated.
            DynamicObject schema = BusinessDataServiceHelper.load("isc_metadata_schema", new QFilter[]{new QFilter("number", "=", BILL)}).get(0);
            System.out.println("2. synced " + BILL + ":");
            for (DynamicObject prop : schema.getDynamicObjectCollection("prop_entryentity")) {
                System.out.println("   " + prop.get("prop_name") + " (" + prop.get("data_type") + ", remark " + prop.get("prop_remark") + ")");
            }

            Map<String, Object> bill = new LinkedHashMap<>();
            bill.put("FBillNo", "SO-0001");
            bill.put("FDate", "2024-05-01");
            bill.put("FCustomerId", "CUST001");
            // A multilingual field is given as a map from locale to text; the key matches the icid
            // set on the config.
            bill.put("FNote", Collections.singletonMap("zh_CN", "示例订单"));
            bill.put("FAmount", 37.5);
            Map<String, Object> line = new LinkedHashMap<>();
            line.put("FMaterialId", "MAT001");
            line.put("FQty", 3);
            bill.put("FSaleEntry", Collections.singletonList(line));
            // Candidate keys for matching existing data: "$" names the head's key fields and each
            // entry name its row keys, so saving the same FBillNo again updates instead of
            // inserting.
            Map<String, Object> finds = new HashMap<>();
            finds.put("$", Collections.singletonList("FBillNo"));
            finds.put("FSaleEntry", Collections.singletonList("FMaterialId"));
            // The list names the save and the actions to run on the saved bill; the raw Map cast
            // only adapts the generic type of finds to the parameter.
            Response saved = factory.doBizAction(cn, BILL, bill, (Map) finds, Arrays.asList("save", "Submit", "Audit"), null);
            System.out.println("3. saved bill: " + saved.getType() + " id " + saved.getId());

            // 1 marks a field to read; a nested map reads sub-fields instead, such as the
            // customer's FNumber or the entry's material and quantity.
            Map<String, Object> requires = new LinkedHashMap<>();
            for (String key : new String[]{"FBillNo", "FDate", "FDocumentStatus", "FNote", "FAmount"}) {
                requires.put(key, 1);
            }
            requires.put("FCustomerId", Collections.singletonMap("FNumber", 1));
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("FMaterialId", 1);
            entry.put("FQty", 1);
            requires.put("FSaleEntry", entry);
            Map<String, Object> filter = new HashMap<>();
            filter.put("filter_column", "FBillNo");
            filter.put("filter_compare", "=");
            filter.put("filter_value", "SO-0001");
            ObjectReader<Map<String, Object>> reader = factory.query(cn, BILL, requires, Collections.singletonList(filter), null);
            for (Map<String, Object> read; (read = reader.read()) != null; ) {
                System.out.println("4. read back: " + read);
            }
            reader.close();
        } finally {
            erp.stop();
        }
    }

    /**
     * The platform's set-up for one ERP: a connection config pointing at it, its proxy user, one
     * data source and the bill form as an integration object to sync; returns the connection.
     */
    public static ConnectionWrapper connect(ErpServer erp) {
        // The proxy user is saved first so that its primary key exists when the config refers to
        // it as ierp_proxy_user_id.
        DynamicObject proxyUser = new DynamicObject("bos_user");
        proxyUser.set("number", "isc_proxy");
        proxyUser.set("name", "集成代理用户");
        BusinessDataServiceHelper.save(proxyUser);
        DynamicObject cfg = new DynamicObject("isc_database_link");
        // Name and value pairs for the config; attr9 is a JSON string of extra settings, where
        // isc_print false keeps the SDK logger quiet.
        Object[][] settings = {{"number", "K3SKY_DEMO"}, {"server_ip", "127.0.0.1"}, {"server_port", erp.getPort()},
                {"http_protocal", "http"}, {"web_app", "/k3cloud"}, {"user", "demo"}, {"account", ACCOUNT}, {"appid", APP_ID},
                {"appsecret_new", APP_SECRET}, {"icid", "zh_CN"}, {"attr9", "{\"isc_print\":false}"}, {"max_tps", 0}, {"deploy_state", "N"},
                {"ierp_proxy_user_id", proxyUser.getPkValue()}, {"tenant", "isc_tenant"}, {"connector", K3CloudWebApiFactory.class.getName()}};
        for (Object[] setting : settings) {
            cfg.set((String) setting[0], setting[1]);
        }
        BusinessDataServiceHelper.save(cfg);
        DynamicObject dataSource = new DynamicObject("isc_data_source");
        dataSource.set("name", "星空数据源" + cfg.getPkValue());
        dataSource.set("dblink", cfg.getPkValue());
        BusinessDataServiceHelper.save(dataSource);
        // An ENTITY schema on this data source with the bill's number and full name; sync later
        // finds it by the data source and full name.
        DynamicObject schema = new DynamicObject("isc_metadata_schema");
        schema.set("number", BILL);
        schema.set("full_name", BILL);
        schema.set("type", "ENTITY");
        schema.set("data_source", dataSource.getPkValue());
        BusinessDataServiceHelper.save(schema);
        return new K3CloudWebApiFactory().create(cfg);
    }

    /** The platform's sync of one integration object of the connection's data source. */
    public static void sync(ConnectionWrapper cn, String fullName) {
        // The config's id leads to its data sources; the first one's primary key narrows the
        // schema search.
        Object dataSource = DataSource.getAllByDbLink(cn.getConfig().getLong("id")).get(0).getConfig().getPkValue();
        List<DynamicObject> schemas = BusinessDataServiceHelper.load("isc_metadata_schema", new QFilter[]{
                new QFilter("data_source", "=", dataSource), new QFilter("full_name", "=", fullName)});
        MetaSchemaUtil.syncMetaSchema(schemas.get(0).getLong("id"));
    }
}
