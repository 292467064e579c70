/*
 * Reads bills of a K3 Cloud entity for a fixed list of ids, one remote lookup per read call. Each
 * call takes the next id, loads the bill, converts it with the entity metadata and requires into a
 * source record, optionally adds its attachments, and returns null once the ids are used up. The
 * total is known up front as the size of the id list.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.attachment.K3SkyAttachmentUtil;
import kd.isc.iscb.util.io.ObjectReader;

public class K3SkyObjectReader implements ObjectReader<Map<String, Object>> {
	// 云端远程连接对象
	private K3SkyWebApiContext ctx;

	// 所需字段信息
	private Map<String, Object> requires;

	// 需要查询字段的主键
	private Iterator<Object> ids;

	// 源单实体
	private String entity;

	// 记录数量
	private int count;

	// 是否需要查询附件
	private boolean needQueryAttachment;

	private DynamicObjectCollection entityMeta;

	public K3SkyObjectReader(K3SkyWebApiContext ctx, Map<String, Object> requires, List<Object> ids, String entity) {

		// As in K3PaginationReader, the caller's requires map gains an id entry.
		this.ctx = ctx;

		// 默认返回id
		requires.put("id", 1);

		// 初始化所需字段
		this.requires = requires;

		// 获取需要的数据
		this.ids = ids.iterator();

		// 实体名字
		this.entity = entity;

		// 记录数量
		this.count = ids.size();

		// 实体信息
		entityMeta = QueryCloudData.getEntityMeta(ctx, entity);

		// 判断是否需要查询附件
		needQueryAttachment = requires.containsKey("$supports_file_copy");
	}

	public int getTotalCount() {
		return count;
	}

	@Override
	public Map<String, Object> read() {

		try {
			if (!ids.hasNext()) {
				return null;
			}

			Object billId = ids.next();

			// 获取单据详细信息
			Map<String, Object> billInfo = QueryCloudData.getBillInfo(ctx, billId, entity);

			// 单据转换
			Map<String, Object> sourceBill = QueryCloudData.getSrcData(ctx, billInfo, entityMeta, requires);

			// 获取一下附件
			if (needQueryAttachment) {
				List<Map<String, Object>> attachmentList = K3SkyAttachmentUtil.getAttachmentList(ctx, billId, entity);

				sourceBill.put("$file_list", attachmentList);
			}

			// 不做字段映射
			sourceBill.put("$keyMapping", Collections.emptyMap());

			return sourceBill;
		} catch (Exception e) {
			// A failure in lookup, conversion or attachment loading is wrapped as
			// K3CLOUD_READER_FAILURE.
			throw K3SkyError.K3CLOUD_READER_FAILURE.wrap(e);
		}

	}

	public void close() {
	}

}
