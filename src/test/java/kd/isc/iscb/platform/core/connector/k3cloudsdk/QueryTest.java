/*
 * Tests the connector's bill query path against three sale-order bills that saveBills inserts
 * before each test. Each test reads them through factory.query, either with the plain object
 * reader or, when "$use_batch_query" is set, with the paging reader. The tests check returned
 * columns, order, nested references, multi-language text, entry lists and the meaning of each
 * filter operator. The billNos, where and orderBy helpers build the query arguments. The last two
 * tests cover errors for an unknown filter column and the entry-metadata lookup with and without
 * an entity in the context.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Hash;

/** Querying bills through both readers, with filters and order. */
class QueryTest extends ErpTestBase {
    /**
     * Holds the saved ids in insertion order, so index 1 is SO-2, which
     * objectReaderReturnsEachBillOnce relies on; JUnit Jupiter makes a new instance per test, so
     * the list starts empty each time.
     */
    private final List<Object> ids = new ArrayList<>();

    @BeforeEach
    void saveBills() {
        // SO-1 and SO-3 share customer CUST001, which the customer filter and the ordered query
        // rely on; the three bills pass one, two and three material/number pairs.
        ids.add(insert("SO-1", "CUST001", "MAT001", 1).getId());
        ids.add(insert("SO-2", "CUST002", "MAT001", 2, "MAT002", 5).getId());
        ids.add(insert("SO-3", "CUST001", "MAT002", 3, "MAT001", 4, "MAT002", 6).getId());
    }

    /**
     * Asks only for FBillNo and keeps the reader's row order; with a null order the assertions
     * expect insertion order.
     */
    private List<Object> billNos(List<Map<String, Object>> filter, List<Map<String, String>> order) {
        List<Object> numbers = new ArrayList<>();
        for (Map<String, Object> row : readAll(factory.query(cn, BILL, map("FBillNo", 1), filter, order))) {
            numbers.add(row.get("FBillNo"));
        }
        return numbers;
    }

    /**
     * Reads the arguments in threes (column, operator, value); where("A", "=", "1", "B", ">", "2")
     * gives two conditions, and a count that is not a multiple of three throws
     * ArrayIndexOutOfBoundsException.
     */
    private static List<Map<String, Object>> where(Object... columnCompareValue) {
        List<Map<String, Object>> filter = new ArrayList<>();
        for (int i = 0; i < columnCompareValue.length; i += 3) {
            filter.add(map("filter_column", columnCompareValue[i], "filter_compare", columnCompareValue[i + 1], "filter_value", columnCompareValue[i + 2]));
        }
        return filter;
    }

    @Test
    void objectReaderReturnsEachBillOnce() {
        ObjectReader<Map<String, Object>> reader = factory.query(cn, BILL, map("FBillNo", 1, "FAmount", 1), where("FDocumentStatus", "=", "A"), null);
        // The total is known before any row is read.
        assertEquals(3, ((K3SkyObjectReader) reader).getTotalCount());
        List<Map<String, Object>> rows = readAll(reader);
        assertEquals(3, rows.size());
        assertEquals("SO-2", rows.get(1).get("FBillNo"));
        assertEquals(20, ((Number) rows.get(1).get("FAmount")).intValue());
        // Compared as strings because the saved id and the row's "$id" need not have the same Java
        // type.
        assertEquals(String.valueOf(ids.get(1)), String.valueOf(rows.get(1).get("$id")));
        assertEquals("FID", rows.get(1).get("$pk"));
    }

    @Test
    void paginationReaderPagesThroughTheSameBills() {
        // A batch size of 2 over three bills makes the reader fetch two pages (2 rows, then 1), so
        // the descending order must hold across the page boundary.
        ObjectReader<Map<String, Object>> reader = factory.query(cn, BILL, map("FBillNo", 1, "$use_batch_query", true, "$batch_size", 2),
                where("FBillNo", "STARTS_WITH", "SO"), Collections.singletonList(orderBy("FBillNo", "desc")));
        assertTrue(reader instanceof K3PaginationReader);
        List<Object> numbers = new ArrayList<>();
        for (Map<String, Object> row : readAll(reader)) {
            numbers.add(row.get("FBillNo"));
        }
        assertEquals(Arrays.asList("SO-3", "SO-2", "SO-1"), numbers);
    }

    private static Map<String, String> orderBy(String field, String mode) {
        Map<String, String> order = new java.util.HashMap<>();
        order.put("sort_field", field);
        order.put("sort_mode", mode);
        return order;
    }

    @Test
    @SuppressWarnings("unchecked")
    void nestedRequiresReturnEntriesReferencesLanguagesAndFiles() {
        // Saves SO-1 again with a sub-head settle currency, so that the nested FSubHeadEntity
        // reference below has a value to read.
        factory.doBizAction(cn, BILL, map("FBillNo", "SO-1", "FSubHeadEntity", map("FSettleCurrId", "PRE001", "FExchangeRate", 1)),
                finds(), Arrays.asList("save"), null);
        // Nested maps ask for fields of the referenced object or entry; "$supports_file_copy" adds
        // "$file_list", which stays empty because no file is attached.
        Map<String, Object> requires = map("FBillNo", 1, "FNote", 1, "FCustomerId", map("FNumber", 1, "FName", 1),
                "FSaleEntry", map("FMaterialId", map("FNumber", 1), "FQty", 1), "FSubHeadEntity", map("FSettleCurrId", map("FNumber", 1)),
                "$supports_file_copy", true);
        // The same assertions run once with the object reader and once with the paging reader.
        for (boolean batch : new boolean[]{false, true}) {
            requires.put("$use_batch_query", batch);
            Map<String, Object> bill = readAll(factory.query(cn, BILL, requires, where("FBillNo", "=", "SO-1"), null)).get(0);
            // Multi-language text comes back as a locale-to-text map; FNote has only zh_CN, while
            // the customer name has both zh_CN and en_US.
            assertEquals(map("zh_CN", "备注SO-1"), bill.get("FNote"));
            Map<String, Object> customer = (Map<String, Object>) bill.get("FCustomerId");
            assertEquals("CUST001", customer.get("FNumber"));
            assertEquals(map("zh_CN", "客户甲", "en_US", "Customer A"), customer.get("FName"));
            Map<String, Object> line = ((List<Map<String, Object>>) bill.get("FSaleEntry")).get(0);
            assertEquals("MAT001", ((Map<String, Object>) line.get("FMaterialId")).get("FNumber"));
            // The sub-head comes back as a list, like an entry, holding one row.
            Map<String, Object> subHead = ((List<Map<String, Object>>) bill.get("FSubHeadEntity")).get(0);
            assertEquals("PRE001", ((Map<String, Object>) subHead.get("FSettleCurrId")).get("FNumber"));
            assertEquals(Collections.emptyList(), bill.get("$file_list"));
        }
    }

    @Test
    void filtersNarrowTheResultAsTheyMean() {
        assertEquals(Arrays.asList("SO-2"), billNos(where("FBillNo", "=", "SO-2"), null));
        // The strict > drops SO-1, whose amount is not above 10.
        assertEquals(Arrays.asList("SO-2", "SO-3"), billNos(where("FAmount", ">", "10"), null));
        assertEquals(Arrays.asList("SO-3"), billNos(where("FDate", ">=", "2024-05-04"), null));
        assertEquals(Arrays.asList("SO-1"), billNos(where("FIsUrgent", "=", "false"), null));
        // FCustomerId matches the referenced customer's number here; the next line passes a value
        // that selects only SO-2.
        assertEquals(Arrays.asList("SO-1", "SO-3"), billNos(where("FCustomerId", "=", "CUST001"), null));
        assertEquals(Arrays.asList("SO-2"), billNos(where("FCustomerId", "=", "100002"), null));
        // A multi-language field is filtered with a JSON locale map as its value.
        assertEquals(Arrays.asList("SO-3"), billNos(where("FNote", "=", "{\"zh_CN\":\"备注SO-3\"}"), null));
        // An "in" list can be written with single or double quotes, as the next line shows.
        assertEquals(Arrays.asList("SO-1", "SO-3"), billNos(where("FBillNo", "in", "['SO-1','SO-3']"), null));
        assertEquals(Arrays.asList("SO-2"), billNos(where("FBillNo", "not in", "[\"SO-1\",\"SO-3\"]"), null));
        assertEquals(Arrays.asList("SO-1"), billNos(where("FBillNo", "ENDS_WITH", "1"), null));
        assertEquals(Arrays.asList("SO-2"), billNos(where("FBillNo", "CONTAINS", "2"), null));
        assertEquals(Arrays.asList("SO-1", "SO-3"), billNos(where("FBillNo", "NOT_CONTAINS", "2"), null));
        assertEquals(Collections.emptyList(), billNos(where("FBillNo", "NOT_STARTS_WITH", "SO"), null));
        assertEquals(Arrays.asList("SO-1", "SO-2"), billNos(where("FBillNo", "NOT_ENDS_WITH", "3"), null));
        // IS_NULL takes no value; none of the three bills has FSettleType set.
        assertEquals(Arrays.asList("SO-1", "SO-2", "SO-3"), billNos(where("FSettleType", "IS_NULL", null), null));
        assertEquals(Arrays.asList("SO-3"), billNos(where("FAmount", ">", "$${20}"), null));
        List<Map<String, Object>> bracketed = where("FBillNo", "=", "SO-1", "FBillNo", "=", "SO-2", "FAmount", ">", "10");
        // The brackets and OR group the first two conditions; the third has no link set, and the
        // expected SO-2 shows it is joined by AND: (SO-1 or SO-2) and amount > 10.
        bracketed.get(0).put("filter_left_bracket", "(");
        bracketed.get(0).put("filter_link", "OR");
        bracketed.get(1).put("filter_right_bracket", ")");
        assertEquals(Arrays.asList("SO-2"), billNos(bracketed, null));
        // Only the CUST001 bills remain, and sorting by FAmount descending puts SO-3 before SO-1.
        assertEquals(Arrays.asList("SO-3", "SO-1"), billNos(where("FCustomerId", "=", "CUST001"),
                Collections.singletonList(orderBy("FAmount", "desc"))));
    }

    @Test
    void unknownFilterColumnFails() {
        IscBizException e = assertThrows(IscBizException.class, () -> billNos(where("FNoSuchField", "=", "1"), null));
        // The message must name the missing property.
        assertTrue(e.getMessage().contains("找不到属性：【FNoSuchField】"), e.getMessage());
    }

    @Test
    void missingEntrySchemaIsSyncedOnceThenFound() {
        // getEntryMeta is looked up by this hash of the form and entry name, not by the entry name
        // itself.
        String entry = Hash.mur32(BILL + ".FSaleEntry");
        cn = isc.example.ConnectorExample.connect(erp);
        K3SkyWebApiContext withoutEntity = new K3SkyWebApiContext(cn.getConfig());
        // A context with no entity configured cannot find the entry, and the error carries
        // troubleshooting steps.
        IscBizException e = assertThrows(IscBizException.class, () -> QueryCloudData.getEntryMeta(withoutEntity, entry));
        assertTrue(e.getMessage().contains("问题排查步骤"), e.getMessage());
        // Once the context names BILL, the same lookup succeeds, and its first column is the
        // entry's primary key FEntryID.
        K3SkyWebApiContext ctx = new K3SkyWebApiContext(cn.getConfig(), map("entity", BILL));
        assertEquals("FEntryID", QueryCloudData.getEntryMeta(ctx, entry).get(0).get("prop_name"));
    }
}
