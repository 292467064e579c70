/*
 * Buffers written bytes and sends every full buffer to UploadFile as Base64 SendByte with IsLast
 * false; each reply's FileId goes into the next request, so all parts join one remote file. close
 * sends the rest, even when empty, with IsLast true, then puts the final FileId into the model.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk.attachment;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.k3cloudsdk.CheckResult;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3SkyWebApiContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.AbstractOutputStream;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;

/**
 * Uploads the written bytes in blocks of blockSize. On close the last block goes with IsLast and
 * the remote file id is put into the model, where bindAttachment finds it after the save.
 */
public class K3SkyAttachmentOutputStream extends AbstractOutputStream {
    private final K3SkyWebApiContext ctx;
    private final Map<String, Object> model;
    private final int blockSize;
    private final ByteArrayOutputStream block = new ByteArrayOutputStream();
    private Object fileId;
    private boolean closed;

    public K3SkyAttachmentOutputStream(K3SkyWebApiContext ctx, Map<String, Object> model, int blockSize) {
        this.ctx = ctx;
        this.model = model;
        this.blockSize = blockSize;
    }

    @Override
    public void write(int b) {
        block.write(b);
        // With blockSize B and 2B+1000 bytes written, blocks go out at B and 2B bytes and close
        // sends the last 1000.
        if (block.size() >= blockSize) {
            send(false);
        }
    }

    @Override
    public void close() {
        // The flag makes a second close do nothing, so no extra IsLast request is sent.
        if (!closed) {
            closed = true;
            send(true);
            model.put(K3SkyAttachmentUtil.FILE_ID, fileId);
        }
    }

    @SuppressWarnings("unchecked")
    private void send(boolean isLast) {
        String type = D.s(model.get("type"));
        Map<String, Object> param = new LinkedHashMap<>();
        // The type is appended after a dot, so name contract.v2 and type pdf give contract.v2.pdf.
        param.put("FileName", type == null ? model.get("name") : model.get("name") + "." + type);
        if (fileId != null) {
            param.put("FileId", fileId);
        }
        param.put("IsLast", isLast);
        param.put("SendByte", Base64.getEncoder().encodeToString(block.toByteArray()));
        try {
            String data = Json.toString(param, true);
            Map<String, Object> reply = (Map<String, Object>) new CheckResult(ctx, new Object[]{data}, "UploadFile").check(Script.parseJson(ctx.getApi().IscUploadFile(data)));
            fileId = ((Map<String, Object>) reply.get("Result")).get("FileId");
        } catch (Exception e) {
            throw new IscBizException(e);
        }
        // Reached only after a successful reply; a failure throws with the block still filled.
        block.reset();
    }
}
