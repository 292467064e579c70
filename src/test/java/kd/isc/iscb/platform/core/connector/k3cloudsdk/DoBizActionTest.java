/*
 * Drives doBizAction against the server from ErpTestBase, then reads back what was stored, either
 * through the View service or through a query. Candidate keys from finds() choose the record to
 * update: FBillNo picks the bill and FMaterialId picks each FSaleEntry row. doBizAction also
 * writes into the data map it is given: $K3CloudBizData holds the form id and the request that was
 * sent, and $reason says why nothing was done. The tests inspect both. The last test calls the
 * field setters directly, one data type at a time.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.setter.K3SkyDataTypeParser;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.except.IscBizException;

/** Writing bills with doBizAction. */
class DoBizActionTest extends ErpTestBase {

    /**
     * Calls the View service through callService, with #data holding the form id and a JSON Id
     * filter. It then unwraps result, Result and Result to reach the bill. A reply of another
     * shape throws a cast or null-pointer exception.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> view(Object id) {
        Map<String, Object> reply = (Map<String, Object>) ((Map<String, Object>) factory.callService(cn, "View",
                map("#data", Arrays.asList(BILL, "{\"Id\":" + id + "}")), null)).get("result");
        return (Map<String, Object>) ((Map<String, Object>) reply.get("Result")).get("Result");
    }

    /**
     * Walks nested maps and lists. An Integer step indexes a list, and any other step is a map
     * key. For example, at(bill, "SaleEntry", 1, "Qty") reads the Qty of the second entry row. A
     * missing key gives null, and any further step then throws.
     */
    private static Object at(Object data, Object... path) {
        for (Object step : path) {
            data = step instanceof Integer ? ((List<?>) data).get((Integer) step) : ((Map<?, ?>) data).get(step);
        }
        return data;
    }

    @Test
    void insertSavesSubmitsAndAuditsTheWholeBill() {
        // The bill mixes value kinds: a multilingual note as a map, a decimal, a boolean, two
        // entry rows, and the FSubHeadEntity sub-head as a nested map.
        Map<String, Object> data = map("FBillNo", "SO-9", "FDate", "2024-06-01", "FCustomerId", "CUST002", "FNote", map("zh_CN", "插入"),
                "FAmount", 12.5, "FIsUrgent", true, "FSaleEntry", Arrays.asList(map("FMaterialId", "MAT001", "FQty", 2), map("FMaterialId", "MAT002", "FQty", 3)),
                "FSubHeadEntity", map("FSettleCurrId", "PRE007", "FExchangeRate", 7.1));
        Response response = factory.doBizAction(cn, BILL, data, finds(), Arrays.asList("_SAVE", "Submit", "Audit"), null);
        assertEquals(SaveDataType.INSERT, response.getType());
        Map<String, Object> bill = view(response.getId());
        assertEquals("SO-9", bill.get("BillNo"));
        assertEquals("CUST002", at(bill, "CustomerId", "Number"));
        // The View reply drops the F prefix from field names. After Audit the document status is
        // C.
        assertEquals("C", bill.get("DocumentStatus"));
        assertEquals(true, bill.get("IsUrgent"));
        assertEquals("MAT002", at(bill, "SaleEntry", 1, "MaterialId", "Number"));
        assertEquals(3, at(bill, "SaleEntry", 1, "Qty"));
        assertEquals("PRE007", at(bill, "SubHeadEntity", "SettleCurrId", "Number"));
        // The data map now carries $K3CloudBizData: element 0 is the form id and element 1 is the
        // request that was sent.
        assertEquals(BILL, at(data, "$K3CloudBizData", 0));
        assertEquals(16394, at(data, "$K3CloudBizData", 1, "Creator"));
    }

    @Test
    void updateMatchesTheBillAndItsEntryRowsByCandidateKeys() {
        // The id of the existing first row is kept so the test can later show the row was matched
        // and kept, not recreated.
        Object id = insert("SO-1", "CUST001", "MAT001", 1).getId();
        Object firstLine = at(view(id), "SaleEntry", 0, "Id");
        Map<String, Object> data = map("FBillNo", "SO-1", "FAmount", 99, "FSaleEntry",
                Arrays.asList(map("FMaterialId", "MAT001", "FQty", 10), map("FMaterialId", "MAT002", "FQty", 5)));
        // Options keyed by the operation name are copied into the request, as the
        // IsVerifyBaseDataField check below shows.
        Response response = factory.doBizAction(cn, BILL, data, finds(), Arrays.asList("save"),
                map("Save", map("IsVerifyBaseDataField", true)), null);
        assertEquals(SaveDataType.UPDATE, response.getType());
        assertEquals(String.valueOf(id), response.getId());
        // The first row, MAT001, matches the stored row, so its FEntryID goes into the model.
        // MAT002 has no match and becomes a new row.
        assertEquals(String.valueOf(firstLine), String.valueOf(at(data, "$K3CloudBizData", 1, "Model", "FSaleEntry", 0, "FEntryID")));
        assertEquals(true, at(data, "$K3CloudBizData", 1, "IsVerifyBaseDataField"));
        Map<String, Object> bill = view(id);
        assertEquals(99, bill.get("Amount"));
        assertEquals(firstLine, at(bill, "SaleEntry", 0, "Id"));
        assertEquals(10, at(bill, "SaleEntry", 0, "Qty"));
        assertEquals(5, at(bill, "SaleEntry", 1, "Qty"));

        // FID holds text that would widen a filter. The save must throw rather than touch SO-1,
        // and SO-1 keeps its number.
        Map<String, Object> other = map("FID", "0 or FBillNo = 'SO-1'", "FBillNo", "SO-2", "FCustomerId", "CUST001");
        assertThrows(IscBizException.class, () -> factory.doBizAction(cn, BILL, other, finds(), Arrays.asList("save"), null));
        assertEquals("SO-1", view(id).get("BillNo"), "a key value is no part of the filter");

        // IsDeleteEntry is a property the user adds to the integration object.
        Object dataSource = DataSource.getAllByDbLink(cn.getConfig().getLong("id")).get(0).getConfig().getPkValue();
        DynamicObject schema = MetaDataSchema.getOne(Collections.singletonList((Long) dataSource), BILL, new String[]{"ENTITY"});
        DynamicObject flag = new DynamicObject("prop_entryentity");
        flag.set("prop_name", "IsDeleteEntry");
        flag.set("data_type", "boolean");
        schema.getDynamicObjectCollection("prop_entryentity").add(flag);
        data = map("FID", id, "FBillNo", "SO-1", "IsDeleteEntry", true, "FSaleEntry", Arrays.asList(map("FMaterialId", "MAT002", "FQty", 6)));
        // With IsDeleteEntry true, rows that are absent from the data are removed. Only the MAT002
        // row remains, with quantity 6.
        assertEquals(SaveDataType.UPDATE, factory.doBizAction(cn, BILL, data, finds(), Arrays.asList("save"), null).getType());
        List<?> lines = (List<?>) view(id).get("SaleEntry");
        assertEquals(1, lines.size());
        assertEquals(6, at(lines, 0, "Qty"));
    }

    @Test
    void unAuditThenDeleteSkippingStatusesAlreadyReached() {
        Map<String, Object> key = map("FBillNo", "SO-1");
        Object id = factory.doBizAction(cn, BILL, map("FBillNo", "SO-1", "FCustomerId", "CUST001"), finds(), Arrays.asList("save", "Submit", "Audit"), null).getId();
        // Submit and Audit on a bill that is already audited raise no error, and the status stays
        // C.
        factory.doBizAction(cn, BILL, key, finds(), Arrays.asList("Submit", "Audit"), null);
        assertEquals("C", view(id).get("DocumentStatus"));
        // The second UnAudit is skipped because status D has already been reached.
        factory.doBizAction(cn, BILL, key, finds(), Arrays.asList("UnAudit", "UnAudit"), null);
        assertEquals("D", view(id).get("DocumentStatus"));
        Response deleted = factory.doBizAction(cn, BILL, key, finds(), Arrays.asList("Delete"), null);
        assertEquals(SaveDataType.DELETE, deleted.getType());
        // _DELETE on a bill that no longer exists gives NOP and writes $reason into the key map.
        assertEquals(SaveDataType.NOP, factory.doBizAction(cn, BILL, key, finds(), Arrays.asList("_DELETE"), null).getType());
        assertTrue(key.get("$reason").toString().contains("待删除的数据在目标中不存在"));
    }

    @Test
    void nopAnswersAndFailures() {
        insert("SO-1", "CUST001", "MAT001", 1);
        insert("SO-2", "CUST001", "MAT001", 1);
        Map<String, Object> existing = map("FBillNo", "SO-1");
        // _INSERT on an existing bill gives NOP. _UPDATE on a missing bill, just below, does the
        // same.
        assertEquals(SaveDataType.NOP, factory.doBizAction(cn, BILL, existing, finds(), Arrays.asList("_INSERT"), null).getType());
        assertTrue(existing.get("$reason").toString().contains("已存在"));
        Map<String, Object> missing = map("FBillNo", "SO-404");
        assertEquals(SaveDataType.NOP, factory.doBizAction(cn, BILL, missing, finds(), Arrays.asList("_UPDATE"), null).getType());
        assertTrue(missing.get("$reason").toString().contains("不存在"));
        // Otherwise a first "_UPDATE" or "_INSERT" saves as "_SAVE" would, and the actions after it follow.
        assertEquals(SaveDataType.UPDATE, factory.doBizAction(cn, BILL, map("FBillNo", "SO-1", "FAmount", 77), finds(), Arrays.asList("_UPDATE"), null).getType());
        assertEquals(SaveDataType.INSERT, factory.doBizAction(cn, BILL, map("FBillNo", "SO-404", "FCustomerId", "CUST002"), finds(), Arrays.asList("_INSERT", "Submit"), null).getType());
        Map<Object, Map<String, Object>> bills = new HashMap<>();
        // Selects three fields, with no filters, and indexes the rows by bill number.
        for (Map<String, Object> row : readAll(factory.query(cn, BILL, map("FBillNo", 1, "FAmount", 1, "FDocumentStatus", 1), new ArrayList<>(), null))) {
            bills.put(row.get("FBillNo"), row);
        }
        assertEquals(77, ((Number) bills.get("SO-1").get("FAmount")).intValue());
        // SO-404 was inserted and submitted but not audited, so its status is B.
        assertEquals("B", bills.get("SO-404").get("FDocumentStatus"));

        // Both SO-1 and SO-2 belong to CUST001, so this key matches more than one bill.
        Map<String, List<String>> byCustomer = Collections.singletonMap("$", Arrays.asList("FCustomerId"));
        failsWith("查询到多条记录", () -> factory.doBizAction(cn, BILL, map("FCustomerId", "CUST001"), byCustomer, Arrays.asList("save"), null));
        // An empty key map leaves the bill with no candidate key fields.
        failsWith("候选键字段不存在", () -> factory.doBizAction(cn, BILL, map("FBillNo", "SO-3"), new HashMap<>(), Arrays.asList("save"), null));
        // Entry rows are given, but there is no candidate key for FSaleEntry.
        failsWith("未设置候选键", () -> factory.doBizAction(cn, BILL, map("FBillNo", "SO-3", "FSaleEntry", Arrays.asList(map("FMaterialId", "MAT001"))),
                Collections.singletonMap("$", Arrays.asList("FBillNo")), Arrays.asList("save"), null));
        // An empty action list is rejected.
        failsWith("未指定操作", () -> factory.doBizAction(cn, BILL, map("FBillNo", "SO-1"), finds(), Collections.emptyList(), null));
        // An unknown customer number fails in the reference lookup. The text is found in the cause
        // chain.
        failsWith("no BD_Customer", () -> factory.doBizAction(cn, BILL, map("FBillNo", "SO-3", "FCustomerId", "CUST404"), finds(), Arrays.asList("save"), null));
        // Push is not run by doBizAction. The message names the action in brackets and points to
        // callService.
        UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class,
                () -> factory.doBizAction(cn, BILL, map("FBillNo", "SO-1"), finds(), Arrays.asList("save", "Push"), null));
        assertTrue(e.getMessage().contains("【Push】") && e.getMessage().contains("callService"), e.getMessage());
    }

    /**
     * Joins the messages of the whole cause chain, so the text may come from a wrapped exception.
     */
    private static void failsWith(String text, Executable call) {
        IscBizException e = assertThrows(IscBizException.class, call);
        StringBuilder messages = new StringBuilder();
        for (Throwable t = e; t != null; t = t.getCause()) {
            messages.append(t.getMessage());
        }
        assertTrue(messages.toString().contains(text), messages.toString());
    }

    @Test
    void settersTurnEachTypeIntoWhatTheSaveNeeds() {
        K3SkyWebApiContext ctx = new K3SkyWebApiContext(cn.getConfig());
        Map<Object, List<Object>> types = new HashMap<>();
        // Each case is a data type, an input and the expected model value. For example, date drops
        // the time, the datetime T becomes a space, an ml_string map becomes a Key/Value list with
        // en_US as 1033, a REF value is wrapped under FNumber, and null stays null.
        Object[][] cases = {
                {"date", "2024-06-01 10:20:30", "2024-06-01"},
                {"datetime", "2024-06-01T10:20:30", "2024-06-01 10:20:30"},
                {"decimal", "12.50", new BigDecimal("12.50")},
                {"integer", "7", 7},
                {"long", 8, 8L},
                {"boolean", "true", true},
                {"ENUM", 'B', "B"},
                {"ml_string_k3c", map("en_US", "Screw"), Collections.singletonList(map("Key", 1033, "Value", "Screw"))},
                {"REF", "CUST001", Collections.singletonMap("FNumber", "CUST001")},
                {"BILLTYPE", map("FID", 5), map("FID", 5)},
                {"UNIT", null, null},
                {"MultiREF?FRefType", "CUST001", Collections.singletonMap("FNumber", "CUST001")},
                {"variant", Arrays.asList(1, 2), Arrays.asList(1, 2)}};
        Map<String, Object> data = new LinkedHashMap<>();
        // The MultiREF?FRefType setter takes the referenced form from the data field named after
        // the question mark, so FRefType is set before the loop.
        data.put("FRefType", "BD_Customer");
        for (Object[] c : cases) {
            // Each field is registered under F plus its type name, with the type first in the
            // list.
            types.put("F" + c[0], Arrays.asList(c[0], null, false));
            Map<String, Object> model = new HashMap<>();
            K3SkyDataTypeParser.getSetter(ctx, data, types, finds(), "F" + c[0], true)
                    .setObjValue(model, new AbstractMap.SimpleEntry<>("F" + c[0], c[1]));
            assertEquals(c[2], model.get("F" + c[0]), String.valueOf(c[0]));
        }
        // Once FRefType is removed, the MultiREF setter fails with a message that names that
        // field.
        data.remove("FRefType");
        failsWith("FRefType", () -> K3SkyDataTypeParser.getSetter(ctx, data, types, finds(), "FMultiREF?FRefType", true)
                .setObjValue(new HashMap<>(), new AbstractMap.SimpleEntry<>("FMultiREF?FRefType", "CUST001")));
        // An unknown field fails as soon as its setter is requested, and no type entry is added
        // for it.
        failsWith("没有找到字段：FNoSuch", () -> K3SkyDataTypeParser.getSetter(ctx, data, types, finds(), "FNoSuch", true));
        assertNull(types.get("FNoSuch"));
    }
}
