package kd.isc.iscb.platform.core.connector.k3cloudsdk.attachment;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.k3cloudsdk.CheckResult;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3SkyWebApiContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;

/**
 * Attachments of a bill, kept by the remote side as BOS_Attachment records.
 */
public class K3SkyAttachmentUtil {
    /** The key under which the writer puts the remote file id into the file model. */
    public static final String FILE_ID = "k3cloud_file_id";

    /**
     * The files bound to one bill, mapped as k3cloudAttachmentUtil maps them; empty when none.
     */
    public static List<Map<String, Object>> getAttachmentList(K3SkyWebApiContext ctx, Object billId, String entity) {
        String ids = "'" + String.valueOf(billId).replace("'", "''") + "'";
        List<Map<String, Object>> list = k3cloudAttachmentUtil.queryBatchAttachmentMap(ctx, ids, entity).get(D.s(billId));
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * After a save: binds each file of the model's "$file_list" that the writer uploaded to the
     * saved bill, by saving a BOS_Attachment record for it.
     */
    @SuppressWarnings("unchecked")
    public static void bindAttachment(K3SkyWebApiContext ctx, String entity, Object id, Map<String, Object> payload) {
        Object model = payload.get("Model");
        Object files = model instanceof Map ? ((Map<String, Object>) model).get("$file_list") : null;
        if (!(files instanceof List)) {
            return;
        }
        for (Map<String, Object> file : (List<Map<String, Object>>) files) {
            if (file.get(FILE_ID) == null) {
                continue;
            }
            String type = D.s(file.get("type"));
            Map<String, Object> attachment = new LinkedHashMap<>();
            attachment.put("FFileId", file.get(FILE_ID));
            attachment.put("FAttachmentName", type == null ? file.get("name") : file.get("name") + "." + type);
            attachment.put("FExtName", type == null ? null : "." + type);
            attachment.put("FAttachmentSize", file.get("bytes") == null ? 0 : D.n(file.get("bytes")).doubleValue() / 1024);
            attachment.put("FAttachmentDes", file.get("desc"));
            attachment.put("FInterID", id);
            attachment.put("FBillType", entity);
            Map<String, Object> body = new LinkedHashMap<>();
            body.put("Model", attachment);
            try {
                String data = Json.toString(body, true);
                new CheckResult(ctx, new Object[]{"BOS_Attachment", data}, "Save").check(Script.parseJson(ctx.getApi().save("BOS_Attachment", data)));
            } catch (Exception e) {
                throw new IscBizException(e);
            }
        }
    }

    /**
     * Whether the MD5 of the remote file named by the model's srcAttachId differs from md5.
     */
    public static boolean isAttachmentChanged(K3SkyWebApiContext ctx, Map<String, Object> model, String md5) {
        try (K3SkyAttachmentInputStream in = new K3SkyAttachmentInputStream(ctx, model)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                digest.update(buffer, 0, n);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return !hex.toString().equalsIgnoreCase(md5);
        } catch (Exception e) {
            throw new IscBizException(e);
        }
    }
}
