/*
 * Reads a remote file through repeated DownloadFile calls: each fetch asks for the part that
 * starts at byte offset start, decodes the Base64 FilePart, and no fetch follows once a reply
 * flags IsLast. read hands out bytes of the current part and fetches only when that part is used
 * up.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk.attachment;

import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.k3cloudsdk.CheckResult;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3SkyWebApiContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.AbstractInputStream;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;

/**
 * The bytes of the remote file named by the model's srcAttachId, fetched part by part.
 */
public class K3SkyAttachmentInputStream extends AbstractInputStream {
    private static final String DOWNLOAD = "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.DownloadFile";
    private final K3SkyWebApiContext ctx;
    private final Object fileId;
    private byte[] part = new byte[0];
    private int pos;
    private int start;
    private boolean last;

    public K3SkyAttachmentInputStream(K3SkyWebApiContext ctx, Map<String, Object> model) {
        this.ctx = ctx;
        this.fileId = model.get("srcAttachId");
    }

    @Override
    public int read() {
        // A loop rather than a single test, so an empty part that is not the last one leads to
        // another fetch.
        while (pos >= part.length) {
            if (last) {
                return -1;
            }
            fetch();
        }
        // Masking gives 0 to 255, so a byte of -1 is not taken as end of stream.
        return part[pos++] & 0xff;
    }

    @SuppressWarnings("unchecked")
    private void fetch() {
        Map<String, Object> param = new HashMap<>(2);
        param.put("FileId", fileId);
        param.put("StartIndex", start);
        try {
            Object[] params = {Json.toString(param, true)};
            Map<String, Object> reply = (Map<String, Object>) new CheckResult(ctx, params, DOWNLOAD).check(Script.parseJson(ctx.getApi().execute(DOWNLOAD, params)));
            Map<String, Object> result = (Map<String, Object>) reply.get("Result");
            part = Base64.getDecoder().decode(D.s(result.get("FilePart")) == null ? "" : D.s(result.get("FilePart")));
            last = D.x(result.get("IsLast"));
        } catch (Exception e) {
            throw new IscBizException(e);
        }
        pos = 0;
        // The offset grows by decoded bytes: with 100 KiB parts the requests start at 0, 102400,
        // 204800.
        start += part.length;
    }
}
