/*
 * Reads a K3 Cloud entity page by page: each page first fetches a batch of ids through
 * executeBillQuery with StartRow and Limit, then loads those bills through
 * QueryCloudData.getBillList and hands them out one at a time from a buffer. The constructor
 * builds the query parameters, entity metadata and the comma list of field keys once. read
 * advances pageIndex whenever the buffer runs out. Reading ends at the first refill that yields no
 * rows, so the total count is never known.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;

public class K3PaginationReader implements ObjectReader<Map<String, Object>> {
	// 云端远程连接对象
	private K3SkyWebApiContext ctx;

	// 所需字段信息
	private Map<String, Object> requires;

	// 源单实体
	private String entity;

	// 分页查询，当前页数
	private int pageIndex = 0;

	// 是否需要查询附件
	private boolean needQueryAttachment;

	private DynamicObjectCollection entityMeta;

	private Map<String, Object> queryParam;

	private String queryFieldKeysStr;

	private int batchSize;
	
	/**
	 * Starts empty so the first read triggers the first page query; index points at the next row
	 * to return.
	 */
	private List<Map<String, Object>> buffer = Collections.emptyList();
	private int index = 0;

	/**
	 * 云星空分页查询器，内部循环调用executeBillQuery分页查询id，之后根据返回的id查询单据
	 * 缺陷是不能知道总数
	 */
	public K3PaginationReader(K3SkyWebApiContext ctx, Map<String, Object> requires, String entity,
			List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {

		// The caller's requires map is changed in place below: id is added and $use_batch_query
		// removed, so the caller sees these edits.
		this.ctx = ctx;

		// 默认返回id
		requires.put("id", 1);
		
		// setQueryParam uses only its arguments, so it can run before requires and entity are
		// assigned.
		setQueryParam(ctx, entity, filter, orderBy);

		// 初始化所需字段
		this.requires = requires;
		
		// 出参也需要去掉这个标识
		this.requires.remove("$use_batch_query");

		// 实体名字
		this.entity = entity;

		// 实体信息
		entityMeta = QueryCloudData.getEntityMeta(ctx, entity);

		// 判断是否需要查询附件
		needQueryAttachment = requires.containsKey("$supports_file_copy");

		//批量大小
		this.batchSize = TableUtil.getBatchSize(this.requires, 100);
		
		// Must run last because it reads both requires and entityMeta.
		queryFieldKeysStr = buildQueryFieldKeys();
	}

	@Override
	public Map<String, Object> read() {
		// Refills only when the buffer is exhausted; an empty id page or an empty bill list leaves
		// the buffer empty, and read returns null.
		if(index >= buffer.size()) {
			List<Object> idList = queryIds();
			if(idList.isEmpty()) {
				buffer = Collections.emptyList();
				index = 0;
			}else {
				buffer = QueryCloudData.getBillList(idList,this);
				index = 0;
			}
		}
		if(index >= buffer.size()) {
			return null;
		}
		Map<String, Object> src = buffer.get(index);
		index++;
		return src;
	}

	private List<Object> queryIds() {
		try {
			// Post-increment makes pages 0, 1, 2 start at rows 0, 100, 200 when batchSize is 100,
			// which is also the default when requires sets no batch size.
			int startRow = pageIndex++ * batchSize;
			queryParam.put("StartRow", startRow);
			queryParam.put("Limit", batchSize);

			//调用单据查询接口
			String data = Json.toString(queryParam,true);
			List<List<Object>> tempResult = ctx.getApi().executeBillQuery(data);

			// CheckResult validates the raw response against the serialized request before rows
			// are read from it.
			CheckResult checkResult = new CheckResult(ctx, new Object[] { data }, "ExecuteBillQuery");
			tempResult = (List<List<Object>>) checkResult.check(tempResult);

			//返回查询到的ids
			List<Object> ids = new ArrayList<>(tempResult.size());
			// The first column of each row is taken as the id.
			for (List<Object> s : tempResult) {
				ids.add(s.get(0));
			}
			return ids;
		} catch (Exception e) {
			throw new IscBizException(e);
		}
	}
	
	/**
	 * Returns -1 because paging by ids never learns how many rows exist.
	 */
	public int getTotalCount() {
		return -1;
	}

	/**
	 * Collects from entityMeta the prop_remark of each property named in requires plus each
	 * primary key, skipping null remarks; the HashSet drops duplicates and leaves order
	 * unspecified, e.g. requires {id, number} with metadata id→FID (primary key) and
	 * number→FNumber gives FID and FNumber in either order.
	 */
	private String buildQueryFieldKeys() {
		Set<String> requiresKeySet = requires.keySet();//选择字段+附加字段+主表主键+其它
		Set<String> queryFieldKeys = new HashSet<>();//prop_remark

		for(DynamicObject object : entityMeta) {
			String prop_name = D.s(object.get("prop_name"));
			String prop_remark = D.s(object.get("prop_remark"));
			boolean is_primary_key = D.x(object.get("is_primary_key"));
			if(requiresKeySet.contains(prop_name) && prop_remark != null) {
				queryFieldKeys.add(prop_remark);
			}
			if(is_primary_key && prop_remark != null) {
				queryFieldKeys.add(prop_remark);
			}
		}

		return String.join(",", queryFieldKeys);
	}

	private void setQueryParam(K3SkyWebApiContext ctx, String entity, List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
		Object parseFilter = QueryCloudData.parseFilter(ctx,entity,filter);
		String parseOrderBy = QueryCloudData.parseOrderBy(orderBy);
		
		//主键字段名
		Pair<String,String> fieldKeyInfo = K3SkyWebApiAction.getFieldKeyInfo(ctx, entity);
		String fieldKey = fieldKeyInfo.getA();
		queryParam = QueryCloudData.getParam(entity, parseFilter, parseOrderBy, fieldKey);
	}

	/**
	 * read must not be called after close, since buffer becomes null.
	 */
	public void close() {
		buffer = null;
		entityMeta = null;
    }

	//--------------get--------------

	public K3SkyWebApiContext getCtx() {
		// These getters expose the reader's state; read passes this reader itself to
		// QueryCloudData.getBillList.
		return ctx;
	}

	public Map<String, Object> getRequires() {
		return requires;
	}

	public String getEntity() {
		return entity;
	}

	public boolean isNeedQueryAttachment() {
		return needQueryAttachment;
	}

	public DynamicObjectCollection getEntityMeta() {
		return entityMeta;
	}

	public String getQueryFieldKeysStr() {
		return queryFieldKeysStr;
	}

}
