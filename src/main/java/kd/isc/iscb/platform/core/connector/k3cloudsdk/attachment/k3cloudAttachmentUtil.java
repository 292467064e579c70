/*
 * Fetches the attachment rows of a batch of bills of one form type through the Web API and groups
 * them by bill. queryBatchAttachmentMap builds a BOS_Attachment query, checks the response with
 * CheckResult and passes the rows to getFileInfos. getFileInfos calls getFileInfo once per row to
 * turn its positional columns into a named map. Row indexes follow the order of fieldKeys, so the
 * two must change together.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk.attachment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.CheckResult;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3SkyWebApiContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

public class k3cloudAttachmentUtil {

	@SuppressWarnings("unchecked")
	public static Map<String, List<Map<String, Object>>> queryBatchAttachmentMap(K3SkyWebApiContext ctx, String ids,
			String formId) {
		// The order here fixes the indexes read in getFileInfo: 0 file id, 1 name, 2 extension, 3
		// size, 4 description, 5 create time, 6 creator, 7 bill id.
		final String fieldKeys = "FFileId,FAttachmentName,FExtName,FAttachmentSize,FAttachmentDes,"
				+ "FCreateTime,FCreateMen,FInterID";
		Map<String, Object> param = new HashMap<String, Object>(4);
		param.put("FormId", "BOS_Attachment");
		param.put("FieldKeys", fieldKeys);
		// ids goes into the IN list as given, so the caller must pass a ready comma-separated
		// list; formId is quoted, with its single quotes doubled.
		param.put("FilterString", "FInterID in (" + ids + ") and FBillType = '" + escapeQuote(formId) + "'");
		try {
			String data = Json.toString(param, true);
			Object response = ctx.getApi().executeBillQuery(data);
			// The request JSON is handed to CheckResult so a failed check can report it; the
			// checked response is taken to be a list of rows.
			CheckResult checkResult = new CheckResult(ctx, new Object[] { data }, "ExecuteBillQuery");
			List<List<Object>> attachments = (List<List<Object>>) checkResult.check(response);
			return getFileInfos(attachments);
		} catch (Exception e) {
			// Any failure here, including a failed check or a bad cast, is wrapped in
			// IscBizException.
			throw new IscBizException(e);
		}
	}

	private static String escapeQuote(Object value) {
		// Doubles single quotes, so a'b becomes a''b; a null value becomes the text null.
		return String.valueOf(value).replace("'", "''");
	}

	private static Map<String, List<Map<String, Object>>> getFileInfos(List<List<Object>> attachments) {
		// No rows gives an immutable empty map, so callers must not add to the result in that
		// case.
		if (ObjectUtils.isEmpty(attachments)) {
			return Collections.emptyMap();
		}

		Map<String, List<Map<String, Object>>> billIDtoFileInfos = new HashMap<>(attachments.size());

		for (List<Object> attachment : attachments) {
			String id = D.s(attachment.get(7));
			// A bill with several attachments gets one shared list, filled in query-row order.
			List<Map<String, Object>> list = billIDtoFileInfos.computeIfAbsent(id, k -> new ArrayList<>());
			Map<String, Object> fileInfo = getFileInfo(attachment);
			list.add(fileInfo);
		}
		return billIDtoFileInfos;
	}

	private static Map<String, Object> getFileInfo(List<Object> attachment) {
		Map<String, Object> fileInfo = new HashMap<>(12);
		fileInfo.put("srcBillId", attachment.get(7));
		fileInfo.put("srcAttachId", attachment.get(0));

		String fileName = D.s(attachment.get(1));
		if (null != fileName) {
			// Only the last extension is cut: report.v2.pdf gives report.v2; index > 0 keeps a
			// name like .env, whose only dot is first, whole.
			int index = fileName.lastIndexOf(".");
			if (index > 0) {
				fileName = fileName.substring(0, index);
			}
		}
		String fileType = D.s(attachment.get(2));
		// An extension such as .pdf gives pdf; the split takes the piece after the first dot, so
		// .tar.gz gives tar.
		if (fileType != null && fileType.startsWith(".")) {
			String[] type = fileType.split("\\.");
			fileType = type[1];
		}
		fileInfo.put("name", fileName);
		fileInfo.put("type", fileType);
		// The size column is read as kilobytes and stored as a double byte count: 2.5 gives
		// 2560.0. A non-numeric size makes parseDouble throw, which the caller wraps.
		double kb = Double.parseDouble(D.s(attachment.get(3)));
		fileInfo.put("bytes", kb * 1024);
		fileInfo.put("desc", attachment.get(4));
		fileInfo.put("srcAttachCreateTime", attachment.get(5));
		fileInfo.put("srcAttachCreator", attachment.get(6));
		return fileInfo;
	}

}
