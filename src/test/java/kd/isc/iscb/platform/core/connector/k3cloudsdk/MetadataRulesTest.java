/*
 * Checks metadata rules that run locally: validation of an in filter, the mapping of field codes
 * to data types, and K3SkyEntityInfo.getEntityInfoList. That method flattens a form's metadata
 * reply into a head item, one item per entry and one item per local enum field. The reply is
 * rebuilt from the erp-data.json resource, so a test can edit it before flattening. byName is
 * shared with ConnectionAndMetadataTest.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import erp.stub.ErpServer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.platform.core.connector.k3cloudsdk.metadata.K3SkyEntityInfo;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;

/** Rules that need no remote call: filter values, data types, flattening of a metadata reply. */
class MetadataRulesTest extends ErpTestBase {

    @Test
    void inFilterWithoutBracketsFailsBeforeAnyRemoteCall() {
        // The server is stopped first, so the error can only come from the value check, not from a
        // remote call.
        erp.stop();
        IscBizException e = assertThrows(IscBizException.class, () -> factory.query(cn, BILL, map("FBillNo", 1),
                Collections.singletonList(map("filter_column", "FBillNo", "filter_compare", "in", "filter_value", "SO-1")), null));
        assertTrue(e.getMessage().contains("当前输入的值为SO-1"), e.getMessage());
    }

    @Test
    void dataTypeFallsBackOnFieldType() {
        // The first code decides the type. The second is used only when the first has no mapping,
        // and a pair with no mapping yields the text unknown(first,second).
        assertEquals("ml_string_k3c", K3SkyEntityInfo.getDataType(36, 0));
        assertEquals("MultiREF", K3SkyEntityInfo.getDataType(16, 0));
        assertEquals("datetime", K3SkyEntityInfo.getDataType(99, 61));
        assertEquals("unknown(99,5)", K3SkyEntityInfo.getDataType(99, 5));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> reply(String form) throws Exception {
        try (InputStream in = ErpServer.class.getResourceAsStream("erp-data.json")) {
            Map<String, Object> forms = (Map<String, Object>) JSON.parseObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).get("forms");
            Object meta = ((Map<String, Object>) forms.get(form)).get("meta");
            return map("Result", map("NeedReturnData", JSON.parseObject(JSON.toJSONString(meta))));
        }
    }

    /**
     * Compares string forms, so a hashed name matches whether it is stored as a number or as text.
     * Returns the first match, or null if there is none.
     */
    static Map<String, Object> byName(List<Map<String, Object>> items, Object name) {
        for (Map<String, Object> item : items) {
            if (String.valueOf(name).equals(String.valueOf(item.get("name")))) {
                return item;
            }
        }
        return null;
    }

    @Test
    @SuppressWarnings("unchecked")
    void metadataReplyFlattensIntoHeaderEntriesAndEnums() throws Exception {
        Map<String, Object> reply = reply(BILL);
        // The first Entrys element is the header. An extra FGroup field that carries
        // GroupFieldTableName is appended to it.
        Map<String, Object> header = (Map<String, Object>) ((List<?>) ((Map<String, Object>) ((Map<String, Object>) reply.get("Result")).get("NeedReturnData")).get("Entrys")).get(0);
        ((List<Object>) header.get("Fields")).add(map("Key", "FGroup", "Name", Collections.singletonList(map("Key", 2052, "Value", "分组")),
                "ElementType", 32, "FieldType", 167, "MustInput", 0, "PropertyName", "Group", "GroupFieldTableName", "T_DEMO_GROUP"));
        List<Map<String, Object>> items = K3SkyEntityInfo.getEntityInfoList(reply);
        Map<String, Object> head = items.get(0);
        assertEquals(BILL, head.get("name"));
        List<Map<String, Object>> props = (List<Map<String, Object>>) head.get("properties");
        // The first property is the primary key FID, and each remark is taken from PropertyName.
        assertEquals("FID", props.get(0).get("name"));
        assertEquals("Id", props.get(0).get("remark"));
        assertEquals(true, props.get(0).get("is_primary_key"));
        Map<String, Object> entry = byName(props, "FSaleEntry");
        assertEquals("ENTRIES", entry.get("data_type"));
        assertEquals("SaleEntry", entry.get("remark"));
        assertEquals("SubHeadEntity", byName(props, "FSubHeadEntity").get("data_type"));
        // A field that refers to a shared enum points at the hash of the enum id.
        assertEquals(Hash.mur32("DEMO_SettleEnum"), byName(props, "FSettleType").get("data_schema"));
        assertEquals(true, byName(props, "FNote").get("is_nullable"), "MustInput 0");
        assertEquals(false, byName(props, "FBillNo").get("is_nullable"), "MustInput 1");
        assertEquals("T_DEMO_GROUP", byName(props, "FGroup").get("data_schema"), "a field group names its table");
        List<Object> events = new ArrayList<>();
        for (Map<String, Object> event : (List<Map<String, Object>>) head.get("events")) {
            events.add(event.get("name"));
        }
        assertEquals(java.util.Arrays.asList("Save", "Submit", "Audit", "UnAudit", "Delete"), events);
        // An entry property's data_schema is the name of that entry's own item.
        Map<String, Object> lines = byName(items, entry.get("data_schema"));
        assertEquals(BILL + ".FSaleEntry", lines.get("full_name"));
        List<Map<String, Object>> lineProps = (List<Map<String, Object>>) lines.get("properties");
        assertEquals("FEntryID", lineProps.get(0).get("name"));
        assertEquals("Seq", lineProps.get(1).get("remark"));
        Map<String, Object> status = byName(items, Hash.mur32(BILL + ".FBillHead.FDocumentStatus"));
        assertEquals("ENUM", status.get("type"));
        assertEquals(4, ((List<?>) status.get("consts")).size());
        // A referenced enum yields no local item. Only the four-const status enum is local.
        assertNull(byName(items, Hash.mur32(BILL + ".FBillHead.FSettleType")), "a referenced enum is no local item");
    }

    @Test
    @SuppressWarnings("unchecked")
    void headerThatIsNotFirstIsFlattenedLikeAnEntry() throws Exception {
        Map<String, Object> reply = reply(BILL);
        List<Object> entrys = (List<Object>) ((Map<String, Object>) ((Map<String, Object>) reply.get("Result")).get("NeedReturnData")).get("Entrys");
        // After the swap the entry comes first, and the first element becomes the head item.
        Collections.swap(entrys, 0, 1);
        List<Map<String, Object>> items = K3SkyEntityInfo.getEntityInfoList(reply);
        assertEquals(BILL + ".FSaleEntry", items.get(0).get("full_name"));
        Map<String, Object> head = byName(items, BILL);
        // The header, flattened like an entry, gets no events, and the entry is not listed among
        // its properties.
        assertFalse(head.containsKey("events"));
        assertNull(byName((List<Map<String, Object>>) head.get("properties"), "FSaleEntry"), "only its own children are listed");
    }
}
