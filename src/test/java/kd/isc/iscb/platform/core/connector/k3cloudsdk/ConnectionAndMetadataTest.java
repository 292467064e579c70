/*
 * Runs the connector factory against the ERP server that ErpTestBase starts: it checks the
 * connection, the metadata list, entity and enum metadata lookups, and the stored schemas that a
 * sync leaves behind. Each test gets a fresh server and a connection whose bill form is already
 * synced, so no state carries over between tests. A change a test makes to the connection config
 * lasts only for that test.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import isc.example.ConnectorExample;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;

/** Testing a connection, the metadata list, entity and enum metadata, sync. */
class ConnectionAndMetadataTest extends ErpTestBase {

    @Test
    void connectionTestPassesOnTheSeedData() {
        factory.test(cn);
    }

    @Test
    void connectionTestFailsWithAWrongSecretOrPort() throws Exception {
        // A wrong secret must fail with a signature error. The secret is then put back, so that in
        // the second check only the port is wrong.
        cn.getConfig().set("appsecret_new", "not the secret");
        KDBizException e = assertThrows(KDBizException.class, () -> factory.test(cn));
        assertTrue(e.getMessage().contains("signature is wrong"), e.getMessage());
        cn.getConfig().set("appsecret_new", ConnectorExample.APP_SECRET);
        // Binding port 0 makes the OS hand out a free port. The socket is closed when the try
        // block ends, so nothing listens on that port and the connection attempt fails.
        try (ServerSocket free = new ServerSocket(0)) {
            cn.getConfig().set("server_port", free.getLocalPort());
        }
        assertThrows(KDBizException.class, () -> factory.test(cn));
    }

    @Test
    void metaListHasFormsAndEnums() {
        Map<String, MetaType> list = factory.getMetaList(cn);
        assertEquals(MetaType.ENTITY, list.get(BILL));
        assertEquals(MetaType.ENTITY, list.get("BD_Customer"));
        assertEquals(MetaType.ENUM, list.get("DEMO_SettleEnum"));
        // The metadata type is passed as a string. A name that is not a known type, such as TABLE,
        // throws IllegalArgumentException instead of returning false.
        assertTrue(factory.hasMetaData(BILL, "ENTITY", cn));
        assertTrue(factory.hasMetaData("DEMO_SettleEnum", "ENUM", cn));
        assertThrows(IllegalArgumentException.class, () -> factory.hasMetaData(BILL, "TABLE", cn));
    }

    @Test
    void entityInfoOfAFormAnEntryAndAnUnknownForm() {
        List<Map<String, Object>> items = factory.getEntityInfo(cn, BILL);
        assertEquals(BILL, items.get(0).get("name"));
        // Entry items and local enum items are named by the mur32 hash of their dotted path, so
        // lookups hash the path first.
        assertNotNull(MetadataRulesTest.byName(items, Hash.mur32(BILL + ".FSaleEntry")));
        assertNotNull(MetadataRulesTest.byName(items, Hash.mur32(BILL + ".FBillHead.FDocumentStatus")));
        // Asking for an entry path directly returns that single item, and its dotted path is kept
        // in full_name.
        List<Map<String, Object>> entry = factory.getEntityInfo(cn, BILL + ".FSaleEntry");
        assertEquals(1, entry.size());
        assertEquals(BILL + ".FSaleEntry", entry.get(0).get("full_name"));
        KDBizException e = assertThrows(KDBizException.class, () -> factory.getEntityInfo(cn, "NO_SUCH_FORM"));
        assertTrue(e.getMessage().contains("NO_SUCH_FORM does not exist"), e.getMessage());
    }

    @Test
    void entityInfoWithParamsAddsReferencedFormsUnlessBatchSync() {
        int plain = factory.getEntityInfo(cn, BILL).size();
        // With isBatchSync true the result has the same size as plain getEntityInfo. With empty
        // params the forms the bill references are added to the list.
        assertEquals(plain, factory.getEntityInfoWithParams(cn, BILL, map("isBatchSync", true)).size());
        List<Map<String, Object>> related = factory.getEntityInfoWithParams(cn, BILL, map());
        for (String form : new String[]{"BD_Customer", "BD_Material", "BD_Currency"}) {
            assertNotNull(MetadataRulesTest.byName(related, form), form);
        }
        KDBizException e = assertThrows(KDBizException.class, () -> factory.getEntityInfoWithParams(cn, "NO_SUCH_FORM", map()));
        assertTrue(e.getMessage().contains("NO_SUCH_FORM does not exist"), e.getMessage());
    }

    @Test
    void syncStoresIntegrationObjectsThatTheQueryFinds() {
        // The context is built from the connection config. The first stored property is the
        // primary key: FID for the head and FEntryID for the entry, which is looked up by its
        // hashed name.
        K3SkyWebApiContext ctx = new K3SkyWebApiContext(cn.getConfig());
        DynamicObjectCollection head = QueryCloudData.getEntityMeta(ctx, BILL);
        assertEquals("FID", head.get(0).get("prop_name"));
        DynamicObjectCollection entry = QueryCloudData.getEntryMeta(ctx, Hash.mur32(BILL + ".FSaleEntry"));
        assertEquals("FEntryID", entry.get(0).get("prop_name"));
        // BD_Customer has a stored schema because the sync in ErpTestBase also stores the forms
        // the bill references.
        assertEquals("FCUSTID", QueryCloudData.getEntryMeta(ctx, "BD_Customer").get(0).get("prop_name"), "a referenced form is synced too");
    }

    @Test
    @SuppressWarnings("unchecked")
    void enumInfoByIdByLocalFieldAndByReferencedEnum() {
        // Looking an enum up by its id returns its consts in order, each with index, label and
        // name.
        Map<String, Object> byId = factory.getEnumInfo(cn, "DEMO_SettleEnum");
        List<Map<String, Object>> consts = (List<Map<String, Object>>) byId.get("consts");
        assertEquals(2, consts.size());
        assertEquals(1, consts.get(0).get("index"));
        assertEquals("转账", consts.get(1).get("label"));
        String local = BILL + ".FBillHead.FDocumentStatus";
        // For a local enum field the item name is the hash of the field path, and its consts come
        // from the field itself.
        Map<String, Object> field = factory.getEnumInfo(cn, local);
        assertEquals(Hash.mur32(local), field.get("name"));
        assertEquals("C", ((List<Map<String, Object>>) field.get("consts")).get(2).get("name"));
        // A field that refers to a shared enum resolves to that enum's own metadata, so full_name
        // is the enum id.
        assertEquals("DEMO_SettleEnum", factory.getEnumInfo(cn, BILL + ".FBillHead.FSettleType").get("full_name"));
        // A path that ends at an entity rather than at a field is rejected with IscBizException.
        IscBizException e = assertThrows(IscBizException.class, () -> factory.getEnumInfo(cn, BILL + ".FBillHead"));
        assertTrue(e.getMessage().contains("可能是非法的"));
    }
}
