/*
 * Runs the attachment path through the factory on the test ERP: upload through the writer, a save
 * that binds the file listed in $file_list, a query with $supports_file_copy that lists it, a read
 * back and an MD5 check. The second test shows that a file without the writer's id is left
 * unbound.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.platform.core.connector.AttachUtil;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.attachment.K3SkyAttachmentUtil;

/** Attachments, copied end to end: write, bind after save, list, read, changed or not. */
class AttachmentTest extends ErpTestBase {

    @Test
    @SuppressWarnings("unchecked")
    void fileIsCopiedEndToEnd() throws Exception {
        // Two full blocks plus 1000 bytes, so the writer sends two blocks while writing and a
        // short last block on close.
        byte[] bytes = new byte[AttachUtil.getBlockSize() * 2 + 1000];
        // A fixed seed gives the same bytes on every run.
        new Random(7).nextBytes(bytes);
        Map<String, Object> file = map("name", "contract.v2", "type", "pdf", "bytes", bytes.length, "desc", "signed");
        try (OutputStream out = factory.getAttachmentWriter(cn, file)) {
            out.write(bytes);
        }
        // The id is only there after close, which the try block has done by this line.
        assertNotNull(file.get(K3SkyAttachmentUtil.FILE_ID));

        Object id = factory.doBizAction(cn, BILL, map("FBillNo", "SO-1", "FCustomerId", "CUST001", "$file_list", Arrays.asList(file)),
                finds(), Arrays.asList("save"), null).getId();
        Map<String, Object> bill = readAll(factory.query(cn, BILL, map("FBillNo", 1, "$supports_file_copy", true),
                Arrays.asList(map("filter_column", "FBillNo", "filter_compare", "=", "filter_value", "SO-1")), null)).get(0);
        List<Map<String, Object>> files = (List<Map<String, Object>>) bill.get("$file_list");
        assertEquals(1, files.size());
        Map<String, Object> listed = files.get(0);
        // The name holds a dot itself, and still name and type come back apart.
        assertEquals("contract.v2", listed.get("name"));
        assertEquals("pdf", listed.get("type"));
        // The bind stores bytes divided by 1024 as a double, so the listed size is checked with a
        // tolerance.
        assertEquals((double) bytes.length, (Double) listed.get("bytes"), 0.01);
        assertEquals("signed", listed.get("desc"));
        assertEquals(String.valueOf(id), String.valueOf(listed.get("srcBillId")));

        // 100 KiB parts make the reader fetch several parts and cross their borders.
        erp.setPartSize(100 * 1024);
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        try (InputStream in = factory.getAttachmentReader(cn, listed)) {
            for (int b; (b = in.read()) >= 0; ) {
                copy.write(b);
            }
        }
        assertArrayEquals(bytes, copy.toByteArray());

        StringBuilder md5 = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            md5.append(String.format("%02x", b));
        }
        assertFalse(factory.isAttachmentChanged(cn, listed, md5.toString()));
        // Any other hash counts as a change.
        assertTrue(factory.isAttachmentChanged(cn, listed, "0123456789abcdef0123456789abcdef"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void onlyUploadedFilesAreBound() {
        // No FILE_ID, so bindAttachment skips this file.
        Map<String, Object> notUploaded = map("name", "lost", "type", "txt", "bytes", 3);
        factory.doBizAction(cn, BILL, map("FBillNo", "SO-1", "$file_list", Arrays.asList(notUploaded)), finds(), Arrays.asList("save"), null);
        Map<String, Object> bill = readAll(factory.query(cn, BILL, map("FBillNo", 1, "$supports_file_copy", true, "$use_batch_query", true), new java.util.ArrayList<>(), null)).get(0);
        // The list is empty, not missing.
        assertEquals(0, ((List<Object>) bill.get("$file_list")).size());
    }
}
