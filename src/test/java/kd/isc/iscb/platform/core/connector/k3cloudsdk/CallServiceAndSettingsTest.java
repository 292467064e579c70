/*
 * Checks callService, the retry rules of CheckResult and the attr9 settings of the connection
 * config. Some tests point server_port at a scripted HttpServer that answers with queued replies
 * and counts requests, so retries show up as used replies, waits and request counts; the others
 * change attr9, max_tps or user on cn's config between calls and look at the next call's effect.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.kingdee.bos.webapi.entity.IdentifyInfo;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;

import kd.bos.exception.KDBizException;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.except.IscBizException;

/** callService, the retries of CheckResult, and the attr9 connection settings. */
class CallServiceAndSettingsTest extends ErpTestBase {
    /**
     * Reply bodies, one taken per request in order; requests counts all requests the scripted
     * server got.
     */
    private final Deque<String> script = new ArrayDeque<>();
    private int requests;

    /** A server of the test's own that answers each request with the next scripted reply. */
    private HttpServer scripted() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests++;
            // An empty queue yields an empty body, which the retry test relies on.
            byte[] body = script.isEmpty() ? new byte[0] : script.poll().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        cn.getConfig().set("server_port", server.getAddress().getPort());
        return server;
    }

    private static String error(String message) {
        return JSON.toJSONString(map("Result", map("ResponseStatus", map("IsSuccess", false, "Errors", Collections.singletonList(map("Message", message))))));
    }

    @Test
    @SuppressWarnings("unchecked")
    void callServiceSendsDataToTheNamedService() throws Exception {
        String query = "{\"FormId\":\"BD_Currency\",\"FieldKeys\":\"FCODE\",\"FilterString\":\"FNumber='PRE007'\"}";
        // #data holds the service's arguments in order; ExecuteBillQuery takes one query JSON and
        // its rows come back under result.
        Map<String, Object> reply = (Map<String, Object>) factory.callService(cn, "ExecuteBillQuery", map("#data", Arrays.asList(query)), null);
        assertEquals("[[\"USD\"]]", JSON.toJSONString(reply.get("result")));
        reply = (Map<String, Object>) factory.callService(cn, "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.View.common.kdsvc",
                map("#data", Arrays.asList("BD_Customer", "{\"Id\":100001}")), null);
        assertTrue(JSON.toJSONString(reply).contains("\"Number\":\"CUST001\""));
        // Without #data the call fails before any reply is read.
        IscBizException e = assertThrows(IscBizException.class, () -> factory.callService(cn, "View", map(), null));
        assertTrue(e.getMessage().contains("不支持http函数调用"));

        // With a blank user the server's error reply comes back as data, unless #needCheckAuthInfo
        // is set, when the call throws with an IllegalArgumentException as cause and nothing after
        // result:.
        cn.getConfig().set("user", " ");
        assertTrue(JSON.toJSONString(factory.callService(cn, "ExecuteBillQuery", map("#data", Arrays.asList(query)), null)).contains("does not exist"));
        e = assertThrows(IscBizException.class, () -> factory.callService(cn, "ExecuteBillQuery", map("#data", Arrays.asList(query), "#needCheckAuthInfo", true), null));
        assertTrue(e.getMessage().startsWith("调用k3cloud服务失败,service:ExecuteBillQuery") && e.getMessage().endsWith("result:"), e.getMessage());
        assertInstanceOf(IllegalArgumentException.class, e.getCause());

        HttpServer server = scripted();
        try {
            // A reply that is not JSON ends up, as raw text, at the end of the error message.
            script.add("<html>busy</html>");
            e = assertThrows(IscBizException.class, () -> factory.callService(cn, "View", map("#data", Arrays.asList("BD_Customer", "{}")), null));
            assertTrue(e.getMessage().endsWith("result:<html>busy</html>"), e.getMessage());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void checkResultRetriesALostSessionAndADeadlock() throws Exception {
        HttpServer server = scripted();
        try {
            K3SkyWebApiContext ctx = new K3SkyWebApiContext(cn.getConfig());
            // Given the request JSON and service name, check can re-send the request.
            CheckResult check = new CheckResult(ctx, new Object[]{"{}"}, "ExecuteBillQuery");
            Object lost = JSON.parse(error("会话信息已丢失，请重新登录"));
            script.add("[[\"CNY\"]]");
            // The lost-session error is found even nested in a list of rows; the re-sent request
            // gets the scripted rows, which check returns parsed.
            assertEquals(JSON.parse("[[\"CNY\"]]"), check.check(Collections.singletonList(Collections.singletonList(lost))));

            // Three more lost-session replies, one for each retry, use the retries up.
            script.addAll(Arrays.asList(error("Session information is lost"), error("Session information is lost"), error("Session information is lost")));
            long start = System.currentTimeMillis();
            IscBizException e = assertThrows(IscBizException.class, () -> check.check(lost));
            assertTrue(e.getMessage().contains("已重试登录3次"));
            // The waits between tries, 6 s then 12 s, add up to at least 18 s.
            assertTrue(System.currentTimeMillis() - start >= 18000, "waits of 6 s and 12 s");
            // Now the queue is empty, so each retry gets an empty body, counted as a failed try,
            // and the same failure comes within 30 s.
            assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertThrows(IscBizException.class, () -> check.check(lost)))
                    .getMessage().contains("已重试登录3次"), "empty replies count as failed tries");

            script.add("[[\"CNY\"]]");
            start = System.currentTimeMillis();
            // A deadlock error is retried after a wait of at least 5 s; the first retry gets the
            // scripted rows.
            assertEquals(JSON.parse("[[\"CNY\"]]"), check.check(JSON.parse(error("事务(进程 ID 61)与另一个进程被死锁在 锁 资源上"))));
            assertTrue(System.currentTimeMillis() - start >= 5000);

            int before = requests;
            e = assertThrows(IscBizException.class, () -> check.check(JSON.parse(error("字段不存在"))));
            assertTrue(e.getMessage().contains("字段不存在"));
            // An error of this other kind is not retried: no request reaches the server and the
            // remote text stays in the message.
            assertEquals(before, requests, "no retry");
        } finally {
            server.stop(0);
        }
    }

    @Test
    void flowControlHoldsCallsToMaxTps() {
        // isc_enable_flow_control turns on the limit set by max_tps; isc_print false keeps the SDK
        // logger quiet.
        cn.getConfig().set("attr9", "{\"isc_enable_flow_control\":true,\"isc_print\":false}");
        cn.getConfig().set("max_tps", 3);
        long[] before = new long[7];
        long[] after = new long[7];
        for (int i = 0; i < 7; i++) {
            before[i] = System.currentTimeMillis();
            factory.test(cn);
            after[i] = System.currentTimeMillis();
        }
        // Any four calls in a row span at least a second: for i = 3, call 3 ends at least 1000 ms
        // after call 0 began.
        for (int i = 3; i < 7; i++) {
            assertTrue(after[i] - before[i - 3] >= 1000, "at most 3 calls a second");
        }
    }

    @Test
    void proxyUserActsWhenEnabled() {
        Map<String, Object> bill = map("FBillNo", "SO-1", "FCustomerId", "CUST001");
        // With the proxy-user setting off, the user name is not used, so even nobody saves; it is
        // the first bill, an INSERT.
        assertEquals(SaveDataType.INSERT, factory.doBizAction(cn, BILL, bill, finds(), Arrays.asList("save"), "nobody").getType());
        cn.getConfig().set("attr9", "{\"isc_enable_proxy_user\":true,\"isc_print\":false}");
        // Now the user acts, and the bill with the same FBillNo is found through finds and
        // updated.
        assertEquals(SaveDataType.UPDATE, factory.doBizAction(cn, BILL, bill, finds(), Arrays.asList("save"), "agent").getType());
        IscBizException e = assertThrows(IscBizException.class, () -> factory.doBizAction(cn, BILL, bill, finds(), Arrays.asList("save"), "nobody"));
        assertTrue(e.getMessage().contains("User nobody does not exist"), e.getMessage());
    }

    @Test
    void printAndIdentitySettingsReachTheSdk() throws Exception {
        List<LogRecord> records = new ArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                records.add(record);
            }

            public void flush() {
            }

            public void close() {
            }
        };
        Logger sdkLog = Logger.getLogger("com.kingdee.bos.webapi.sdk.K3CloudApi");
        sdkLog.addHandler(handler);
        try {
            factory.test(cn);
            // isc_print false: no record on the SDK logger; true: one record for the test call.
            assertEquals(0, records.size());
            cn.getConfig().set("attr9", "{\"isc_print\":true}");
            factory.test(cn);
            assertEquals(1, records.size());
        } finally {
            sdkLog.removeHandler(handler);
        }
        // Timeouts, orgNum and lCID in attr9 reach the SDK's IdentifyInfo of a new context.
        cn.getConfig().set("attr9", "{\"isc_print\":false,\"connectTimeout\":3,\"requestTimeout\":4,\"orgNum\":\"100\",\"lCID\":1033}");
        IdentifyInfo identify = new K3SkyWebApiContext(cn.getConfig()).getApi().getIdentify();
        assertEquals(Arrays.asList(3, 4, "100", 1033), Arrays.asList(identify.getConnectTimeout(), identify.getRequestTimeout(), identify.getOrgNum(), identify.getlCID()));
        Object name = factory.callService(cn, "ExecuteBillQuery", map("#data", Arrays.asList("{\"FormId\":\"BD_Customer\",\"FieldKeys\":\"FName\",\"FilterString\":\"FNumber='CUST001'\"}")), null);
        assertTrue(JSON.toJSONString(name).contains("Customer A"), "names in the lCID's language");
        // Opening and closing a socket yields a port where nothing listens, so a call through that
        // proxy fails.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            cn.getConfig().set("attr9", "{\"isc_print\":false,\"proxy\":\"127.0.0.1:" + closed.getLocalPort() + "\"}");
        }
        assertThrows(KDBizException.class, () -> factory.test(cn), "calls go through the proxy");
    }
}
