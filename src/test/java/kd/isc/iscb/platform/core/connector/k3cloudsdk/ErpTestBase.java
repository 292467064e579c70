/*
 * Shared fixture for the connector tests. Before each test it starts an ErpServer on a free port
 * with the example's app id, secret and account, connects through ConnectorExample and syncs the
 * bill form. After each test it stops the server. Static and instance helpers build ordered maps
 * and candidate keys, insert small bills, and drain query readers.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import erp.stub.ErpServer;
import isc.example.ConnectorExample;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.io.ObjectReader;

/** A fresh ERP stand-in and a connection made by the example's set-up, with the bill form synced, for each test. */
abstract class ErpTestBase {
    static final String BILL = ConnectorExample.BILL;
    ErpServer erp;
    ConnectionWrapper cn;
    K3CloudWebApiFactory factory;

    @BeforeEach
    void startErp() throws IOException {
        // Port 0 lets the server take any free port, so every test gets its own server.
        erp = new ErpServer(0, ConnectorExample.APP_ID, ConnectorExample.APP_SECRET, ConnectorExample.ACCOUNT).start();
        cn = ConnectorExample.connect(erp);
        factory = (K3CloudWebApiFactory) cn.getFactory();
        ConnectorExample.sync(cn, BILL);
    }

    @AfterEach
    void stopErp() {
        erp.stop();
    }

    /**
     * Reads the arguments as key/value pairs into a LinkedHashMap, so insertion order is kept and
     * a repeated key keeps its last value. Keys must be Strings. An odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /** Candidate keys: the bill number, and the material for sale entry rows. */
    static Map<String, List<String>> finds() {
        Map<String, List<String>> finds = new LinkedHashMap<>();
        finds.put("$", Arrays.asList("FBillNo"));
        finds.put("FSaleEntry", Arrays.asList("FMaterialId"));
        return finds;
    }

    /**
     * Takes material and quantity pairs. For example, insert("SO-1", "CUST001", "MAT001", 1) saves
     * one row, with FAmount 10, FIsUrgent false and a date whose day digit is the row count plus
     * one.
     */
    Response insert(String billNo, String customer, Object... materialQty) {
        List<Object> lines = new ArrayList<>();
        for (int i = 0; i < materialQty.length; i += 2) {
            lines.add(map("FMaterialId", materialQty[i], "FQty", materialQty[i + 1]));
        }
        Map<String, Object> data = map("FBillNo", billNo, "FDate", "2024-05-0" + (lines.size() + 1), "FCustomerId", customer,
                "FNote", map("zh_CN", "备注" + billNo), "FAmount", 10 * lines.size(), "FIsUrgent", lines.size() > 1, "FSaleEntry", lines);
        return factory.doBizAction(cn, BILL, data, finds(), Arrays.asList("save"), null);
    }

    /**
     * Reads until read returns null, then closes the reader. The close is skipped if a read
     * throws.
     */
    static List<Map<String, Object>> readAll(ObjectReader<Map<String, Object>> reader) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map<String, Object> row; (row = reader.read()) != null; ) {
            rows.add(row);
        }
        reader.close();
        return rows;
    }
}
