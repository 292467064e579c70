// Stand-in for the remote ERP's Web API server: a small HTTP server on 127.0.0.1, in memory, that
// answers the services the connector calls. Forms (in the ERP's metadata shape) and seed rows come
// from erp-data.json beside this class. Start it in-process with start(), or alone with main.
package erp.stub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.kingdee.bos.webapi.sdk.K3CloudApi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.isc.iscb.util.misc.Cipher;

public class ErpServer {
    private static final String BINDINGS = "ISC_EVT_BND";
    private static final String LOGS = "ISC_LOG_DATA";
    private final String appId;
    private final String appSecret;
    private final String accountId;
    private final HttpServer http;
    private final Map<String, Map<String, Object>> metas = ci();
    /**
     * Rows are kept only in memory and are seeded from erp-data.json each time the server is
     * built, so every save, operation, binding and log is lost when the process ends. The ERP
     * keeps them in its database.
     */
    private final Map<String, List<Map<String, Object>>> tables = ci();
    private final Map<String, ByteArrayOutputStream> files = new TreeMap<>();
    /**
     * New bill, entry-row, binding and log ids all come from this one counter, so the first id
     * given is 300001. The same ids are handed out again after each restart, which an ERP backed
     * by a database does not do.
     */
    private final AtomicLong ids = new AtomicLong(300000);
    private Map<String, Object> platform;
    private int partSize = 128 * 1024;

    /** port 0 takes any free one; appId, appSecret and accountId are the identity it accepts. */
    @SuppressWarnings("unchecked")
    public ErpServer(int port, String appId, String appSecret, String accountId) throws IOException {
        this.appId = appId;
        this.appSecret = appSecret;
        this.accountId = accountId;
        try (InputStream in = ErpServer.class.getResourceAsStream("erp-data.json")) {
            Map<String, Object> forms = (Map<String, Object>) ci(JSON.parseObject(read(in)).get("forms"));
            for (Map.Entry<String, Object> form : forms.entrySet()) {
                Map<String, Object> f = (Map<String, Object>) form.getValue();
                if (f.get("meta") != null) {
                    metas.put(form.getKey(), JSON.parseObject(JSON.toJSONString(f.get("meta"))));
                }
                tables.put(form.getKey(), new ArrayList<>((List<Map<String, Object>>) f.get("rows")));
            }
        }
        tables.put(BINDINGS, new ArrayList<>());
        tables.put(LOGS, new ArrayList<>());
        // The server binds to the loopback address only, so unlike the ERP's server it can be
        // reached from this machine alone. Port 0 lets the system choose a free port, which can be
        // read back through getPort.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public ErpServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** Bytes of one download part. */
    public void setPartSize(int partSize) {
        this.partSize = partSize;
    }

    /** Usage: ErpServer [port [appId appSecret accountId]] */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        ErpServer server = args.length > 3 ? new ErpServer(port, args[1], args[2], args[3])
                : new ErpServer(port, "isc_demo_app", "isc_demo_secret", "isc_demo_account");
        server.start();
        System.out.println("ERP stand-in listening on http://127.0.0.1:" + server.getPort() + "/k3cloud");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String service = path.substring(path.lastIndexOf('/') + 1).replace(".common.kdsvc", "");
        service = service.substring(service.lastIndexOf('.') + 1).toLowerCase();
        Object reply;
        try {
            List<Object> params = JSON.parseObject(read(exchange.getRequestBody())).getJSONArray("parameters");
            int lcid = authenticate(exchange);
            // Dispatching runs under one lock on this server, so requests are served one at a time
            // rather than in parallel as the ERP serves them. The tables, files and platform state
            // rely on this lock and have no other guard.
            synchronized (this) {
                reply = dispatch(service, params == null ? Collections.emptyList() : params, lcid);
            }
        } catch (Exception e) {
            reply = error(e.getMessage() == null ? e.toString() : e.getMessage());
            if ("executebillquery".equals(service)) {
                reply = Collections.singletonList(Collections.singletonList(reply));
            }
        }
        byte[] body = JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Checks the identity the SDK sends and its signature; gives the request's locale id. */
    private int authenticate(HttpExchange exchange) throws Exception {
        String[] names = {"X-Api-AppId", "X-Api-User", "X-Api-Account", "X-Api-LCID", "X-Api-Org", "X-Api-Timestamp"};
        String[] values = new String[names.length];
        StringBuilder signed = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            String raw = exchange.getRequestHeaders().getFirst(names[i]);
            values[i] = raw == null ? "" : URLDecoder.decode(raw, "UTF-8");
            signed.append(values[i]).append('\n');
        }
        if (!appId.equals(values[0])) {
            throw new IllegalArgumentException("App id " + values[0] + " is not registered.");
        }
        if (!K3CloudApi.sign(appSecret, signed.toString()).equals(exchange.getRequestHeaders().getFirst("X-Api-Signature"))) {
            throw new IllegalArgumentException("The request signature is wrong: check the app secret.");
        }
        if (!accountId.equals(values[2])) {
            throw new IllegalArgumentException("Account " + values[2] + " does not exist.");
        }
        synchronized (this) {
            if (find("SEC_User", "FName", values[1]) == null && find("SEC_User", "FUserAccount", values[1]) == null) {
                throw new IllegalArgumentException("User " + values[1] + " does not exist.");
            }
        }
        return values[3].isEmpty() ? 2052 : Integer.parseInt(values[3]);
    }

    private Object dispatch(String service, List<Object> p, int lcid) {
        switch (service) {
            case "executebillquery":
                return query(obj(p.get(0)), lcid);
            case "querybusinessinfo":
                return ok("NeedReturnData", meta(str(obj(p.get(0)).get("FormId")), true));
            case "view":
                Map<String, Object> bill = bill(str(p.get(0)), obj(p.get(1)).get("Id"));
                return ok("Result", view(str(p.get(0)), bill, lcid, 0));
            case "loadbills":
                List<Object> result = new ArrayList<>();
                for (Object id : (List<?>) obj(p.get(1)).get("Ids")) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("Id", id);
                    item.put("ViewResult", ok("Result", view(str(p.get(0)), bill(str(p.get(0)), id), lcid, 0)));
                    result.add(item);
                }
                return result;
            case "save":
                return save(str(p.get(0)), obj(p.get(1)), lcid);
            case "submit":
            case "audit":
            case "unaudit":
            case "delete":
                return operate(str(p.get(0)), service, obj(p.get(1)).get("Ids"));
            case "uploadfile":
                return upload(obj(p.get(0)));
            case "downloadfile":
                return download(obj(p.get(0)));
            case "executeiscoperation":
                return isc(obj(p.get(0)), lcid);
            // Only the services listed above are answered. Any other service name, including ones
            // the ERP does serve, ends here, and handle turns it into an error reply with
            // IsSuccess false.
            default:
                throw new IllegalArgumentException("Unknown service " + service + ".");
        }
    }

    // ---------------------------------------------------------------- bill query

    @SuppressWarnings("unchecked")
    private List<List<Object>> query(Map<String, Object> p, int lcid) {
        String form = str(p.get("FormId"));
        List<Map<String, Object>> rows = tables.get(form);
        if (rows == null) {
            throw new IllegalArgumentException("Form " + form + " does not exist.");
        }
        List<String> fields = new ArrayList<>();
        for (String key : String.valueOf(p.get("FieldKeys")).split(",")) {
            fields.add(key.trim());
        }
        Set<String> used = new HashSet<>(fields);
        Filter.Node filter = Filter.parse(str(p.get("FilterString")), used);
        java.util.Comparator<Filter.Row> order = Filter.order(str(p.get("OrderString")), used);
        Map<String, Object> entry = null;
        for (String key : used) {
            entry = entry != null ? entry : entryOfKey(form, key);
        }
        boolean perEntryRow = false;
        for (String key : fields) {
            perEntryRow |= entry != null && entry == entryOfKey(form, key);
        }
        List<Filter.Row> matched = new ArrayList<>();
        for (Map<String, Object> bill : rows) {
            List<Object> entryRows = entry == null ? null : (List<Object>) bill.get(str(entry.get("Key")));
            for (Object entryRow : entryRows == null || entryRows.isEmpty() ? Collections.singletonList(null) : entryRows) {
                Filter.Row row = row(form, bill, (Map<String, Object>) entryRow, lcid);
                if (filter == null || filter.test(row)) {
                    matched.add(row);
                    if (!perEntryRow) {
                        break;
                    }
                }
            }
        }
        matched.sort(order);
        int start = Math.max(0, num(p.get("StartRow")));
        int end = num(p.get("Limit")) > 0 ? start + num(p.get("Limit")) : matched.size();
        end = num(p.get("TopRowCount")) > 0 ? Math.min(end, start + num(p.get("TopRowCount"))) : end;
        List<List<Object>> table = new ArrayList<>();
        for (Filter.Row row : matched.subList(Math.min(start, matched.size()), Math.min(end, matched.size()))) {
            List<Object> line = new ArrayList<>();
            for (String key : fields) {
                line.add(row.get(key, true));
            }
            table.add(line);
        }
        return table;
    }

    /** A bill (and one of its entry rows) as a query row; a reference gives its id, or its number. */
    @SuppressWarnings("unchecked")
    private Filter.Row row(String form, Map<String, Object> bill, Map<String, Object> entryRow, int lcid) {
        return (key, byId) -> {
            Object value;
            Map<String, Object> entry = entryRow == null ? null : entryOfKey(form, key);
            if (entryRow != null && entryRow.containsKey(key)) {
                value = entryRow.get(key);
            } else if (bill.containsKey(key)) {
                value = bill.get(key);
            } else if (entry != null) {
                value = entryRow.get(str(entry.get("EntryPkFieldName")));
            } else {
                value = null;
                for (Object sub : bill.values()) {
                    value = value == null && sub instanceof Map ? ((Map<String, Object>) sub).get(key) : value;
                }
            }
            Map<String, Object> field = field(form, key);
            if (value != null && field != null && field.get("LookUpObjectFormId") != null && !byId) {
                Map<String, Object> ref = bill(str(field.get("LookUpObjectFormId")), value);
                return ref.get("FNumber");
            }
            return value instanceof Map ? text((Map<String, Object>) value, lcid) : value;
        };
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> entryOfKey(String form, String key) {
        for (Map<String, Object> entry : entries(form)) {
            String type = str(entry.get("EntityType"));
            if ("EntryEntity".equals(type) || "SubEntryEntity".equals(type)) {
                if (key.equalsIgnoreCase(entry.get("Key") + "_" + entry.get("EntryPkFieldName")) || key.equalsIgnoreCase(str(entry.get("EntryPkFieldName")))) {
                    return entry;
                }
                for (Map<String, Object> f : (List<Map<String, Object>>) entry.get("Fields")) {
                    if (key.equalsIgnoreCase(str(f.get("Key")))) {
                        return entry;
                    }
                }
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- metadata and view

    private Map<String, Object> meta(String form, boolean required) {
        Map<String, Object> meta = metas.get(form);
        if (meta == null && required) {
            throw new IllegalArgumentException("Form " + form + " does not exist.");
        }
        return meta;
    }

    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> entries(String form) {
        Map<String, Object> meta = meta(form, false);
        return meta == null ? Collections.emptyList() : (List<Map<String, Object>>) meta.get("Entrys");
    }

    private Map<String, Object> entry(String form, String type, String key) {
        for (Map<String, Object> entry : entries(form)) {
            if (type.equals(entry.get("EntityType")) || key != null && key.equalsIgnoreCase(str(entry.get("Key")))) {
                return entry;
            }
        }
        return null;
    }

    private String pk(String form) {
        Map<String, Object> head = entry(form, "HeadEntity", null);
        return head == null ? "FID" : str(head.get("EntryPkFieldName"));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> field(String form, String key) {
        for (Map<String, Object> entry : entries(form)) {
            for (Map<String, Object> f : (List<Map<String, Object>>) entry.get("Fields")) {
                if (key.equalsIgnoreCase(str(f.get("Key")))) {
                    return f;
                }
            }
        }
        return null;
    }

    /** A bill keyed by PropertyName; a referenced bill is shown the same way, one level deep. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> view(String form, Map<String, Object> bill, int lcid, int depth) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("Id", bill.get(pk(form)));
        Object master = meta(form, true).get("MasterPKFieldName");
        if (master != null) {
            out.put("msterID", bill.containsKey(str(master)) ? bill.get(str(master)) : bill.get(pk(form)));
        }
        for (Map<String, Object> entry : entries(form)) {
            String type = str(entry.get("EntityType"));
            Object data = "HeadEntity".equals(type) ? bill : bill.get(str(entry.get("Key")));
            if ("HeadEntity".equals(type)) {
                viewFields(entry, bill, out, lcid, depth);
            } else if (depth == 0 && "SubHeadEntity".equals(type)) {
                Map<String, Object> sub = new LinkedHashMap<>();
                sub.put("Id", bill.get(pk(form)));
                viewFields(entry, data == null ? ci() : (Map<String, Object>) data, sub, lcid, depth);
                out.put(str(entry.get("EntryName")), sub);
            } else if (depth == 0) {
                List<Object> lines = new ArrayList<>();
                for (Map<String, Object> line : data == null ? Collections.<Map<String, Object>>emptyList() : (List<Map<String, Object>>) data) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("Id", line.get(str(entry.get("EntryPkFieldName"))));
                    item.put("Seq", line.get(str(entry.get("SeqFieldKey"))));
                    viewFields(entry, line, item, lcid, depth);
                    lines.add(item);
                }
                out.put(str(entry.get("EntryName")), lines);
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private void viewFields(Map<String, Object> entry, Map<String, Object> data, Map<String, Object> out, int lcid, int depth) {
        for (Map<String, Object> f : (List<Map<String, Object>>) entry.get("Fields")) {
            Object value = data.get(str(f.get("Key")));
            String refForm = str(f.get("LookUpObjectFormId"));
            if (value != null && refForm != null) {
                value = depth == 0 ? view(refForm, bill(refForm, value), lcid, depth + 1) : Collections.singletonMap("Id", value);
            } else if (value instanceof Map) {
                List<Object> langs = new ArrayList<>();
                for (Map.Entry<String, Object> lang : ((Map<String, Object>) value).entrySet()) {
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("Key", Integer.parseInt(lang.getKey()));
                    item.put("Value", lang.getValue());
                    langs.add(item);
                }
                value = langs;
            }
            out.put(str(f.get("PropertyName")), value);
        }
    }

    // ---------------------------------------------------------------- save and operations

    @SuppressWarnings("unchecked")
    private Map<String, Object> save(String form, Map<String, Object> body, int lcid) {
        meta(form, true);
        Map<String, Object> model = (Map<String, Object>) body.get("Model");
        String pk = pk(form);
        Object id = model.get(pk);
        boolean creating = id == null || id.toString().isEmpty() || "0".equals(id.toString());
        Map<String, Object> bill = creating ? ci() : (Map<String, Object>) ci(bill(form, id));
        if (creating) {
            bill.put(pk, ids.incrementAndGet());
            bill.put("FDocumentStatus", "A");
            bill.put("FCreateDate", now());
        }
        for (Map.Entry<String, Object> e : model.entrySet()) {
            String key = e.getKey();
            Map<String, Object> entry = entry(form, "", key);
            if (key.startsWith("$") || key.startsWith("#") || key.equalsIgnoreCase(pk)) {
                continue;
            } else if (entry != null && "SubHeadEntity".equals(entry.get("EntityType"))) {
                Map<String, Object> sub = (Map<String, Object>) bill.computeIfAbsent(key, k -> ci());
                setFields(form, sub, (Map<String, Object>) e.getValue(), str(entry.get("EntryPkFieldName")), lcid);
            } else if (entry != null) {
                List<Map<String, Object>> lines = (List<Map<String, Object>>) bill.computeIfAbsent(key, k -> new ArrayList<>());
                String entryPk = str(entry.get("EntryPkFieldName"));
                Set<String> kept = new HashSet<>();
                List<Object> given = e.getValue() instanceof List ? (List<Object>) e.getValue() : Collections.singletonList(e.getValue());
                for (Object g : given) {
                    Map<String, Object> line = null;
                    for (Map<String, Object> l : lines) {
                        line = String.valueOf(l.get(entryPk)).equals(String.valueOf(((Map<String, Object>) g).get(entryPk))) ? l : line;
                    }
                    if (line == null) {
                        line = ci();
                        line.put(entryPk, ids.incrementAndGet());
                        lines.add(line);
                    }
                    setFields(form, line, (Map<String, Object>) g, entryPk, lcid);
                    kept.add(String.valueOf(line.get(entryPk)));
                }
                // Entry rows that are missing from the model are removed only when IsDeleteEntry
                // is explicitly true and the bill already exists. The Web API treats an absent
                // IsDeleteEntry as true, so this stub keeps rows that the ERP would delete.
                if (!creating && Boolean.TRUE.equals(body.get("IsDeleteEntry"))) {
                    lines.removeIf(l -> !kept.contains(String.valueOf(l.get(entryPk))));
                }
                for (int i = 0; i < lines.size() && entry.get("SeqFieldKey") != null; i++) {
                    lines.get(i).put(str(entry.get("SeqFieldKey")), i + 1);
                }
            } else {
                setFields(form, bill, Collections.singletonMap(key, e.getValue()), pk, lcid);
            }
        }
        bill.put("FModifyDate", now());
        List<Map<String, Object>> rows = tables.get(form);
        if (creating) {
            rows.add(bill);
        } else {
            rows.set(rows.indexOf(bill(form, id)), bill);
        }
        fire(form, bill.get(pk), "Save");
        Object number = bill.containsKey("FNumber") ? bill.get("FNumber") : bill.get("FBillNo");
        Map<String, Object> reply = success(Collections.singletonList(item("Id", bill.get(pk), "Number", number)));
        ((Map<String, Object>) reply.get("Result")).put("Id", bill.get(pk));
        ((Map<String, Object>) reply.get("Result")).put("Number", number);
        return reply;
    }

    /** Stores model values by field Key: a reference by its number or id, a text per language. */
    @SuppressWarnings("unchecked")
    private void setFields(String form, Map<String, Object> target, Map<String, Object> values, String pk, int lcid) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            String key = e.getKey();
            Object value = e.getValue();
            Map<String, Object> f = field(form, key);
            if (key.startsWith("$") || key.startsWith("#") || key.equalsIgnoreCase(pk)) {
                continue;
            }
            if (f != null && f.get("LookUpObjectFormId") != null && value != null) {
                String refForm = str(f.get("LookUpObjectFormId"));
                Map<String, Object> ref = ci(value instanceof Map ? value : Collections.singletonMap("FNumber", value));
                Map<String, Object> found = ref.get("FNumber") != null ? find(refForm, "FNumber", ref.get("FNumber")) : find(refForm, pk(refForm), ref.get(pk(refForm)));
                if (found == null) {
                    throw new IllegalArgumentException("Field " + key + ": no " + refForm + " with " + ref + ".");
                }
                value = found.get(pk(refForm));
            } else if (f != null && Integer.valueOf(36).equals(f.get("ElementType")) && value != null) {
                Map<String, Object> langs = target.get(key) instanceof Map ? (Map<String, Object>) target.get(key) : ci();
                if (value instanceof List) {
                    for (Map<String, Object> lang : (List<Map<String, Object>>) value) {
                        langs.put(String.valueOf(lang.get("Key")), lang.get("Value"));
                    }
                } else {
                    langs.put(String.valueOf(lcid), value);
                }
                value = langs;
            } else if (value instanceof String && ((String) value).matches("\\d{4}-\\d{2}-\\d{2}T.*")) {
                value = ((String) value).replace('T', ' ');
            }
            target.put(key, value);
        }
    }

    private static final Map<String, String[]> STATUS_RULES = new TreeMap<>();

    static {
        STATUS_RULES.put("submit", new String[]{"AD", "B"});
        STATUS_RULES.put("audit", new String[]{"B", "C"});
        STATUS_RULES.put("unaudit", new String[]{"C", "D"});
        STATUS_RULES.put("delete", new String[]{"AD", null});
    }

    private Map<String, Object> operate(String form, String op, Object idList) {
        String[] rule = STATUS_RULES.get(op);
        List<Object> done = new ArrayList<>();
        List<Map<String, Object>> bills = new ArrayList<>();
        for (String id : String.valueOf(idList).replaceAll("[\\[\\]\\s]", "").split(",")) {
            Map<String, Object> bill = bill(form, id);
            String status = String.valueOf(bill.get("FDocumentStatus"));
            if (!rule[0].contains(status)) {
                throw new IllegalArgumentException("Bill " + id + " of " + form + " is in status " + status + ": " + op + " is not allowed.");
            }
            bills.add(bill);
        }
        String name = Character.toUpperCase(op.charAt(0)) + op.substring(1).replace("audit", "Audit");
        for (Map<String, Object> bill : bills) {
            if (rule[1] == null) {
                tables.get(form).remove(bill);
            } else {
                bill.put("FDocumentStatus", rule[1]);
                bill.put("FModifyDate", now());
            }
            done.add(item("Id", bill.get(pk(form))));
            fire(form, bill.get(pk(form)), name);
        }
        return success(done);
    }

    // ---------------------------------------------------------------- files

    private Map<String, Object> upload(Map<String, Object> p) {
        String fileId = str(p.get("FileId"));
        if (fileId == null) {
            fileId = java.util.UUID.randomUUID().toString().replace("-", "");
            files.put(fileId, new ByteArrayOutputStream());
        }
        ByteArrayOutputStream file = files.get(fileId);
        if (file == null) {
            throw new IllegalArgumentException("File " + fileId + " does not exist.");
        }
        byte[] bytes = Base64.getDecoder().decode(String.valueOf(p.get("SendByte")));
        file.write(bytes, 0, bytes.length);
        return ok("FileId", fileId, "FileName", p.get("FileName"), "IsLast", p.get("IsLast"));
    }

    private Map<String, Object> download(Map<String, Object> p) {
        ByteArrayOutputStream file = files.get(str(p.get("FileId")));
        if (file == null) {
            throw new IllegalArgumentException("File " + p.get("FileId") + " does not exist.");
        }
        byte[] all = file.toByteArray();
        int start = Math.min(num(p.get("StartIndex")), all.length);
        int end = Math.min(start + partSize, all.length);
        return ok("FilePart", Base64.getEncoder().encodeToString(Arrays.copyOfRange(all, start, end)), "IsLast", end >= all.length, "StartIndex", start);
    }

    // ---------------------------------------------------------------- integration operations

    @SuppressWarnings("unchecked")
    private Object isc(Map<String, Object> cmd, int lcid) {
        String command = str(cmd.get("command"));
        List<Map<String, Object>> bindings = tables.get(BINDINGS);
        List<Map<String, Object>> logs = tables.get(LOGS);
        switch (String.valueOf(command)) {
            case "remote_deploy":
            case "remote_undeploy":
                Map<String, Object> login;
                try {
                    login = JSON.parseObject(Cipher.decrypt(str(cmd.get("access_key")), appSecret));
                } catch (RuntimeException e) {
                    throw new IllegalArgumentException("The access key cannot be read with this app's secret.");
                }
                platform = "remote_deploy".equals(command) ? item("url", cmd.get("ierp_server_url"), "appid", cmd.get("appid"),
                        "permission_mode", cmd.get("permission_mode"), "login", login) : null;
                return success(Collections.emptyList());
            case "attach_events":
                if (platform == null) {
                    throw new IllegalArgumentException("No integration platform is deployed on this ERP.");
                }
                Map<String, Object> binding = ci();
                for (Map<String, Object> b : matching(bindings, cmd)) {
                    binding = b;
                }
                if (binding.isEmpty()) {
                    binding.put("FID", ids.incrementAndGet());
                    binding.put("FCreateDate", now());
                    bindings.add(binding);
                }
                binding.putAll(item("FModifyDate", now(), "FFORMID", cmd.get("entity"), "FTRIGGERTYPE", cmd.get("trigger_type"),
                        "FTRIGGERID", cmd.get("trigger_id"), "FEVENTS", cmd.get("events"), "FREQFIELDS", JSON.toJSONString(cmd.get("requires")),
                        "FForbidStatus", "A", "FSERVERID.FISCHUB", cmd.get("isc_hub")));
                return success(Collections.emptyList());
            case "detach_events":
                for (Map<String, Object> b : matching(bindings, cmd)) {
                    b.put("FForbidStatus", "B");
                    b.put("FModifyDate", now());
                }
                return success(Collections.emptyList());
            case "evt_bnd_query":
                return query(item("FormId", BINDINGS, "FieldKeys", cmd.get("FieldKeys"), "FilterString", cmd.get("FilterString"),
                        "OrderString", cmd.get("OrderString"), "StartRow", cmd.get("StartRow"), "Limit", cmd.get("Limit")), lcid);
            case "log_data_query":
                return query(item("FormId", LOGS, "FieldKeys", cmd.get("FieldKeys"), "FilterString", cmd.get("FilterString"),
                        "OrderString", cmd.get("OrderString"), "StartRow", cmd.get("StartRow"), "Limit", cmd.get("Limit")), lcid);
            case "log_data_retry":
            case "log_data_delete":
                List<String> wanted = Arrays.asList(String.valueOf(cmd.get("ids")).split(","));
                for (Map<String, Object> log : new ArrayList<>(logs)) {
                    if (wanted.contains(String.valueOf(log.get("FID")))) {
                        if ("log_data_delete".equals(command)) {
                            logs.remove(log);
                        } else {
                            push(log);
                        }
                    }
                }
                return success(Collections.emptyList());
            default:
                throw new IllegalArgumentException("Unknown command " + command + ".");
        }
    }

    private List<Map<String, Object>> matching(List<Map<String, Object>> bindings, Map<String, Object> cmd) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> b : bindings) {
            if (String.valueOf(b.get("FSERVERID.FISCHUB")).equals(String.valueOf(cmd.get("isc_hub")))
                    && String.valueOf(b.get("FTRIGGERID")).equals(String.valueOf(cmd.get("trigger_id")))
                    && String.valueOf(b.get("FFORMID")).equalsIgnoreCase(String.valueOf(cmd.get("entity")))) {
                found.add(b);
            }
        }
        return found;
    }

    /** After an operation on a bound form: a log row, and the event sent to the platform. */
    private void fire(String form, Object billId, String event) {
        for (Map<String, Object> b : new ArrayList<>(tables.get(BINDINGS))) {
            boolean listed = false;
            for (String e : String.valueOf(b.get("FEVENTS")).split(",")) {
                listed |= e.trim().equalsIgnoreCase(event);
            }
            if (listed && "A".equals(b.get("FForbidStatus")) && form.equalsIgnoreCase(String.valueOf(b.get("FFORMID")))) {
                Map<String, Object> log = ci();
                log.putAll(item("FID", ids.incrementAndGet(), "FFORMID", form, "FBILLID", billId, "FEVENT", event, "FCreateDate", now(),
                        "FEVENTID.FTRIGGERTYPE", b.get("FTRIGGERTYPE"), "FEVENTID.FTRIGGERID", b.get("FTRIGGERID"),
                        "FEVENTID.FSERVERID", b.get("FSERVERID.FISCHUB"),
                        "FDATA", JSON.toJSONString(item("FormId", form, "Id", billId, "Event", event))));
                tables.get(LOGS).add(log);
                push(log);
            }
        }
    }

    private void push(Map<String, Object> log) {
        String error = null;
        try {
            if (platform == null) {
                throw new IOException("No integration platform is deployed on this ERP.");
            }
            HttpURLConnection c = (HttpURLConnection) new URL(String.valueOf(platform.get("url"))).openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(JSON.toJSONString(item("isc_hub", log.get("FEVENTID.FSERVERID"), "trigger_id", log.get("FEVENTID.FTRIGGERID"),
                        "log_id", log.get("FID"), "data", JSON.parse(String.valueOf(log.get("FDATA"))))).getBytes(StandardCharsets.UTF_8));
            }
            if (c.getResponseCode() >= 300) {
                error = "The platform answered HTTP " + c.getResponseCode() + ".";
            }
        } catch (IOException e) {
            error = e.toString();
        }
        log.put("FSTATUS", error == null ? "B" : "C");
        log.put("FERROR", error);
        log.put("FModifyDate", now());
    }

    // ---------------------------------------------------------------- helpers

    private Map<String, Object> find(String form, String key, Object value) {
        for (Map<String, Object> row : tables.getOrDefault(form, Collections.emptyList())) {
            if (row.get(key) != null && value != null && row.get(key).toString().equalsIgnoreCase(value.toString())) {
                return row;
            }
        }
        return null;
    }

    private Map<String, Object> bill(String form, Object id) {
        Map<String, Object> bill = find(form, pk(form), id);
        if (bill == null) {
            throw new IllegalArgumentException("Bill " + id + " of " + form + " does not exist.");
        }
        return bill;
    }

    @SuppressWarnings("unchecked")
    private static String text(Map<String, Object> langs, int lcid) {
        Object text = langs.get(String.valueOf(lcid));
        return String.valueOf(text != null || langs.isEmpty() ? text : langs.values().iterator().next());
    }

    private static Map<String, Object> item(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> ok(Object... keyValues) {
        Map<String, Object> result = item("ResponseStatus", item("IsSuccess", true, "Errors", Collections.emptyList()));
        result.putAll(item(keyValues));
        return item("Result", result);
    }

    private static Map<String, Object> success(List<Object> entities) {
        return item("Result", item("ResponseStatus", item("IsSuccess", true, "Errors", Collections.emptyList(), "SuccessEntitys", entities)));
    }

    private static Map<String, Object> error(String message) {
        return item("Result", item("ResponseStatus", item("IsSuccess", false, "Errors",
                Collections.singletonList(item("Message", message)), "SuccessEntitys", Collections.emptyList())));
    }

    /** A map whose keys match without regard to case; nested maps and lists are copied the same way. */
    @SuppressWarnings("unchecked")
    private static <T> T ci(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), ci(e.getValue()));
            }
            return (T) map;
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) {
                list.add(ci(o));
            }
            return (T) list;
        }
        return (T) value;
    }

    private static <T> Map<String, T> ci() {
        return new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    }

    private static Map<String, Object> obj(Object param) {
        return param instanceof Map ? ci(param) : ci(JSON.parseObject(String.valueOf(param)));
    }

    private static String str(Object o) {
        return o == null || o.toString().trim().isEmpty() ? null : o.toString();
    }

    private static int num(Object o) {
        return o == null || o.toString().trim().isEmpty() ? 0 : new java.math.BigDecimal(o.toString().trim()).intValue();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        for (int n; (n = in.read(b)) > 0; ) {
            buf.write(b, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
