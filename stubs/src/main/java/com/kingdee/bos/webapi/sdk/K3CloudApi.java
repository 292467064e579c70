// Stand-in for the ERP Web API SDK's client: posts each service call as JSON to
// {serverUrl}/{service}.common.kdsvc with the identity in headers, signed with the app secret.
package com.kingdee.bos.webapi.sdk;

import com.alibaba.fastjson.JSON;
import com.kingdee.bos.webapi.entity.IdentifyInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class K3CloudApi {
    private static final Log log = LogFactory.getLog(K3CloudApi.class);
    private static final String FORM_SERVICE = "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.";
    private final IdentifyInfo identify;
    private final boolean print;

    public K3CloudApi(IdentifyInfo identify, boolean print) {
        this.identify = identify;
        this.print = print;
    }

    public K3CloudApi(IdentifyInfo identify) {
        this(identify, false);
    }

    /**
     * The no-argument client in this stub starts from an empty identity, so every setting stays
     * unset until it is changed through getIdentify(); the SDK's own no-argument client reads its
     * identity from a kdwebapi.properties file instead.
     */
    public K3CloudApi() {
        this(new IdentifyInfo());
    }

    public IdentifyInfo getIdentify() {
        return identify;
    }

    /** Runs before every call. */
    protected void preExecute() {
    }

    public String execute(String service, Object[] parameters) throws Exception {
        preExecute();
        String body = JSON.toJSONString(Collections.singletonMap("parameters", parameters));
        Proxy proxy = Proxy.NO_PROXY;
        if (identify.getProxy() != null) {
            String[] hostPort = identify.getProxy().split(":");
            proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])));
        }
        HttpURLConnection http = (HttpURLConnection) new URL(identify.getServerUrl() + "/" + service + ".common.kdsvc").openConnection(proxy);
        http.setConnectTimeout(identify.getConnectTimeout() * 1000);
        http.setReadTimeout(identify.getRequestTimeout() * 1000);
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        String timestamp = Long.toString(System.currentTimeMillis());
        String[][] headers = {{"X-Api-AppId", identify.getAppId()}, {"X-Api-User", identify.getUserName()},
                {"X-Api-Account", identify.getdCID()}, {"X-Api-LCID", Integer.toString(identify.getlCID())},
                {"X-Api-Org", identify.getOrgNum()}, {"X-Api-Timestamp", timestamp}};
        StringBuilder signed = new StringBuilder();
        for (String[] header : headers) {
            String value = header[1] == null ? "" : header[1];
            http.setRequestProperty(header[0], java.net.URLEncoder.encode(value, "UTF-8"));
            signed.append(value).append('\n');
        }
        http.setRequestProperty("X-Api-Signature", sign(identify.getAppSecret(), signed.toString()));
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        String reply;
        try (InputStream in = http.getResponseCode() < 400 ? http.getInputStream() : http.getErrorStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; in != null && (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            reply = new String(buf.toByteArray(), StandardCharsets.UTF_8);
        }
        if (print) {
            log.info("K3CloudApi {} {} -> {}", service, body, reply);
        }
        return reply;
    }

    /** HMAC-SHA256 of the identity lines, hex. */
    public static String sign(String secret, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec((secret == null ? "" : secret).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder sb = new StringBuilder();
        for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    public List<List<Object>> executeBillQuery(String json) throws Exception {
        List<List<Object>> rows = new ArrayList<>();
        for (Object row : JSON.parseArray(execute(FORM_SERVICE + "ExecuteBillQuery", new Object[]{json}))) {
            rows.add(new ArrayList<>((List<Object>) row));
        }
        return rows;
    }

    /**
     * Only the query, save, view and business-info wrappers exist in this stub. The SDK's client
     * also wraps services such as submit, audit and delete, so here those can be reached only
     * through execute with the full service name.
     */
    public String save(String formId, String json) throws Exception {
        return execute(FORM_SERVICE + "Save", new Object[]{formId, json});
    }

    public String view(String formId, String json) throws Exception {
        return execute(FORM_SERVICE + "View", new Object[]{formId, json});
    }

    public String queryBusinessInfo(String json) throws Exception {
        return execute(FORM_SERVICE + "QueryBusinessInfo", new Object[]{json});
    }

    /** Throws when the identity lacks the server, app id, app secret, account or user. */
    public void CheckAuthInfo() throws Exception {
        String[] required = {identify.getServerUrl(), identify.getAppId(), identify.getAppSecret(), identify.getdCID(), identify.getUserName()};
        for (String value : required) {
            if (value == null || value.trim().isEmpty()) {
                throw new IllegalArgumentException("IdentifyInfo is incomplete: server url, app id, app secret, account and user are required.");
            }
        }
    }
}
