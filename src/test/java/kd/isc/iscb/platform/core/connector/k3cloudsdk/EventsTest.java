/*
 * Tests deploying the platform to the ERP, binding bill operations to events, and the log entry
 * kept for each pushed event. A local HttpServer serves as the callback endpoint. It answers 503
 * until accepting is set and 200 afterwards, so a test can make a push fail and then succeed.
 * Deploy comes before attachEvents, and after undeploy attachEvents fails.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import isc.example.ConnectorExample;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.connector.EventBindingUtil.TriggerType;
import kd.isc.iscb.util.connector.PermissionMode;
import kd.isc.iscb.util.except.IscBizException;

/** Remote deploy and undeploy, event bindings, the event log. */
class EventsTest extends ErpTestBase {
    private HttpServer platform;
    /**
     * Written by the test thread and read by the server's handler thread, so it is volatile.
     */
    private volatile boolean accepting;
    private String url;
    private String hub;

    @BeforeEach
    void startPlatform() throws Exception {
        platform = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        platform.createContext("/", exchange -> {
            // A length of -1 sends the status with no body.
            exchange.sendResponseHeaders(accepting ? 200 : 503, -1);
            exchange.close();
        });
        platform.start();
        url = "http://127.0.0.1:" + platform.getAddress().getPort() + "/isc/event";
        hub = ConnectorUtil.getIscHub(cn.getConfig());
    }

    @AfterEach
    void stopPlatform() {
        platform.stop(0);
    }

    private void deploy() {
        factory.deploy(cn, url, ConnectorExample.APP_SECRET, PermissionMode.PROXY_USER);
        // The test sets deploy_state itself after deploy succeeds.
        cn.getConfig().set("deploy_state", "Y");
    }

    private void attach() {
        // Binds the bill's Save and Audit operations for trigger id 7, with FBillNo as the field
        // map.
        factory.attachEvents(cn, hub, TriggerType.EVENT, 7L, BILL, new String[]{"Save", "Audit"}, map("FBillNo", 1));
    }

    @Test
    void deployRegistersThePlatformAndUndeployRemovesIt() {
        // A secret that differs from the connection's secret is refused.
        KDBizException e = assertThrows(KDBizException.class, () -> factory.deploy(cn, url, "another secret", PermissionMode.PROXY_USER));
        assertTrue(e.getMessage().contains("应用秘钥与现有连接配置中的应用秘钥不一致"));
        // A proxy user id of 0 is refused in PROXY_USER mode.
        cn.getConfig().set("ierp_proxy_user_id", 0);
        e = assertThrows(KDBizException.class, () -> factory.deploy(cn, url, ConnectorExample.APP_SECRET, PermissionMode.PROXY_USER));
        assertTrue(e.getMessage().contains("回调代理用户"));
        // Reconnects and syncs again so the config loses the zero proxy user set above.
        cn = ConnectorExample.connect(erp);
        ConnectorExample.sync(cn, BILL);
        hub = ConnectorUtil.getIscHub(cn.getConfig());

        deploy();
        attach();
        factory.undeploy(cn, hub, url, ConnectorExample.APP_SECRET);
        IscBizException refused = assertThrows(IscBizException.class, this::attach);
        assertTrue(refused.getMessage().contains("No integration platform is deployed"));
    }

    @Test
    void attachedEventsAreListedUntilDetached() {
        KDBizException e = assertThrows(KDBizException.class, this::attach);
        assertTrue(e.getMessage().contains("还未部署"));
        deploy();
        // Blank and null event names are dropped. With none left, the call fails.
        IscBizException none = assertThrows(IscBizException.class,
                () -> factory.attachEvents(cn, hub, TriggerType.EVENT, 7L, BILL, new String[]{" ", null}, map()));
        assertTrue(none.getMessage().contains("未绑定事件"));
        attach();
        // In each binding row, column 3 is the form id and column 6 is the bound operations joined
        // by commas.
        List<List<String>> bindings = K3EventUtils.queryEventBnd(cn, 0, 10);
        assertEquals(1, bindings.size());
        assertEquals(BILL, bindings.get(0).get(3));
        assertEquals("Save,Audit", bindings.get(0).get(6));
        factory.detachEvents(cn, hub, TriggerType.EVENT, 7L, BILL);
        assertEquals(0, K3EventUtils.queryEventBnd(cn, 0, 10).size());
    }

    @Test
    void boundOperationsAreLoggedPushedAndPushedAgain() {
        deploy();
        attach();
        Object id = factory.doBizAction(cn, BILL, map("FBillNo", "SO-1", "FCustomerId", "CUST001"), finds(),
                Arrays.asList("save", "Submit", "Audit"), null).getId();
        // Submit runs but is not bound, so only Save and Audit are logged, in FID order.
        List<List<String>> logs = K3EventUtils.queryByDatabaseLink(cn, map("FilterString", "FFORMID = '" + BILL + "'", "OrderString", "FID"));
        assertEquals(2, logs.size(), "Submit is not bound");
        assertEquals("Save", logs.get(0).get(3));
        assertEquals("Audit", logs.get(1).get(3));
        Object logId = logs.get(0).get(0);
        // In a log row, column 1 is the bill id, column 3 the status, column 8 the error (here the
        // endpoint's 503), and column 9 the pushed data.
        List<Object> log = K3EventUtils.queryLogData(cn, String.valueOf(logId)).get(0);
        assertEquals(String.valueOf(id), String.valueOf(log.get(1)));
        assertEquals("C", log.get(3));
        assertTrue(String.valueOf(log.get(8)).contains("503"), String.valueOf(log.get(8)));
        assertTrue(String.valueOf(log.get(9)).contains(String.valueOf(id)));

        accepting = true;
        // Now that the endpoint answers 200, the push succeeds, so the status becomes B and the
        // error is cleared.
        factory.rePushEventData(cn, Collections.singletonList(logId));
        log = K3EventUtils.queryLogData(cn, String.valueOf(logId)).get(0);
        assertEquals("B", log.get(3));
        assertNull(log.get(8));
        K3EventUtils.deleteLogData(cn, Collections.singletonList(logId));
        assertEquals(0, K3EventUtils.queryLogData(cn, String.valueOf(logId)).size());
        // Only the Audit log entry remains.
        assertEquals(1, K3EventUtils.queryByDatabaseLink(cn, map()).size());
    }
}
