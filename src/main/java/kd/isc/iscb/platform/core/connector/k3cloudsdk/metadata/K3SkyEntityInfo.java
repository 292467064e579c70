/*
 * Turns a remote form's business metadata into flat lists of maps describing its entities, entry
 * tables, enums, fields and actions. The public entry points take a context and a name of the form
 * "Form" or "Form.Entry". They send one queryBusinessInfo request with that FormId, parse the JSON
 * and check its ResponseStatus. They then walk Result.NeedReturnData, either over every entry in
 * getEntityInfoList or over one entry in getEntryList. Field element codes become type strings
 * through getDataType, and operations become actions through the static operationTypeMap, which is
 * read-only after class initialisation. The related-entity variant also fetches each form
 * referenced by a field, with one extra request per form.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk.metadata;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.kingdee.bos.webapi.sdk.K3CloudApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3SkyWebApiContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Holds only static members and no instance state, so each call works just on its arguments and
 * the two static lookup tables.
 */
public class K3SkyEntityInfo {
	/**
	 * Used only by getEnum, to log fields whose Extends value is not a list.
	 */
	private static Log log = LogFactory.getLog(K3SkyEntityInfo.class);
	private static final String DATA_TYPE_DECIMAL = "decimal";
	private static final String DATA_TYPE_DATETIME = "datetime";
	private static final String DATA_TYPE_STRING = "string";
	private static final String FIELD_VALUE = "Value";
	private static final String TYPE_HEAD_ENTITY = "HeadEntity";
	private static final String TYPE_SUB_ENTRY_ENTITY = "SubEntryEntity";
	private static final String TYPE_ENTRY_ENTITY = "EntryEntity";
	private static final String PARAM_ENTITY_TYPE = "EntityType";
	private static final String FIELD_ENTRYS = "Entrys";
	private static final String OP_TYPE_UPDATE = "update";
	private static final String OP_TYPE_SAVE = "save";
	private static final String OP_TYPE_INSERT = "insert";
	/** 监听事件到的事件类型 */
	private static final Map<String, String> operationTypeMap = new HashMap<String, String>(19);
	/** 监听事件需过滤到的操作标识 */
	private static final List<String> LISTEN_ACTION_LIST = Arrays.asList("Save", "Submit", "Audit", "UnAudit", "CancelAssign", "Delete");
	
	static {
		// Keys are OperationNumber values and values are action types. getActionsAndEvents drops
		// any operation whose number is not a key here. The 19 entries match the initial capacity.
		operationTypeMap.put("Delete", "delete");// 删除
		operationTypeMap.put("Draft", OP_TYPE_INSERT);// 暂存
		operationTypeMap.put("Save", OP_TYPE_SAVE);// 保存
		operationTypeMap.put("Submit", OP_TYPE_SAVE);// 提交
		operationTypeMap.put("Audit", OP_TYPE_UPDATE);// 审核
		operationTypeMap.put("UnAudit", OP_TYPE_UPDATE);// 反审核
		operationTypeMap.put("Forbid", OP_TYPE_UPDATE);// 禁用
		operationTypeMap.put("Enable", OP_TYPE_UPDATE);// 反禁用
		operationTypeMap.put("CancelAssign", OP_TYPE_UPDATE);// 反分配
		operationTypeMap.put("Allocate", OP_TYPE_UPDATE);// 分配
		operationTypeMap.put("ValidateUser", OP_TYPE_UPDATE);// 核实业务对象
		operationTypeMap.put("BatchSave", OP_TYPE_INSERT);// 新增
		operationTypeMap.put("SSBatchEdit", OP_TYPE_UPDATE);// 编辑
		operationTypeMap.put("SSExportData", OP_TYPE_UPDATE);// 导出Excel
		operationTypeMap.put("SSImportData", OP_TYPE_INSERT);// 导入Excel		
		operationTypeMap.put("ConfirmFinish", OP_TYPE_UPDATE);// 确认定案
		operationTypeMap.put("CancelFinish", OP_TYPE_UPDATE);// 取消定案
		operationTypeMap.put("Cancel", OP_TYPE_UPDATE);// 作废
		operationTypeMap.put("Push", OP_TYPE_UPDATE);// 下推
	} 

	/**
	 * <p>
	 * 包含子表对应的元数据
	 * </p>
	 * 
	 * @param ctx    连接器上下文
	 * @param fullName    表或者子表在AL的mdkey
	 * @return
	 */
	public static List<Map<String, Object>> getEntityInfo(K3SkyWebApiContext ctx, String fullName) {    
		// The context supplies the SDK client, and every call below uses that same instance.
		K3CloudApi cloudApi = ctx.getApi();
		String entityName = null;
		String entryName = null;
		//获取小数点的位置，小数点位置不小于0表示传的是table.entry 的格式
		int dotIndex = fullName.indexOf('.');
		if (dotIndex < 0) {
			entityName = fullName;
		} else {
			entityName = fullName.substring(0, dotIndex);
			entryName = fullName.substring(dotIndex + 1);
		}
		Map<String, Object> param = new HashMap<String, Object>(1);
		param.put("FormId", entityName);
		JSONObject object;
		try {
			// The request body is {"FormId": form}. Any exception from the call or from JSON
			// parsing is rethrown wrapped in IscBizException.
			object = JSON.parseObject(cloudApi.queryBusinessInfo(Json.toString(param, true)));
		} catch (Exception e) {
			throw new IscBizException(e);
		}
		

		// Runs before any parsing so that a failed lookup surfaces the server's Errors instead of
		// a later cast or null error.
		checkBusinessInfoResult(object);

		List<Map<String, Object>> entity = null;
		// With no entry part the whole form is flattened. Otherwise only the named entry and its
		// enums are returned.
		if (null == entryName) {//不包含小数点
			entity = getEntityInfoList(object);
		} else {//包含小数点
			entity = getEntryList(object, entryName);
		} 

		return entity;
	}

	/**
	 * <p>
	 * 校验 WebAPI 返回结果是否出错：ResponseStatus 的 IsSuccess 为 false 时抛出异常
	 * </p>
	 * 
	 * @param result
	 */
	private static void checkBusinessInfoResult(Map<String, Object> result) {
		// Throws only when Result and ResponseStatus are both maps and IsSuccess is present and
		// false according to D.x. A missing status passes, and parsing then continues.
		Object resultValue = result.get("Result");
		if (resultValue instanceof Map<?, ?>) {
			Map<String, Object> resultMap =  (Map<String, Object>)resultValue;
			Object statusValue = resultMap.get("ResponseStatus");
			if (statusValue instanceof Map<?, ?>) {
				Map<String, Object> statusMap = (Map<String, Object>)statusValue;
				if (statusMap.get("IsSuccess") != null && !D.x(statusMap.get("IsSuccess"))) {
					//报错
					throw new KDBizException(Json.toString(statusMap.get("Errors"), true));
				}
			}
		} 
		
	}

	/**
	 * <p>
	 * 获取元数据信息
	 * </p>
	 * 
	 * @param ctx     连接器上下文
	 * @param fullName    K3单据主标识/主表名（头表名）.table（子表名）。含”.“的才表示子表
	 * @return 主表和相关联的子表的元数据信息（已扁平化），并附带字段引用的实体的元数据信息
	 */
	public static List<Map<String, Object>> getEntityInfoWithRelatedEntity(K3SkyWebApiContext ctx, String fullName) {
		K3CloudApi cloudApi = ctx.getApi();
		String entityName = null;
		String entryName = null;
		int dotIndex = fullName.indexOf('.');
		if (dotIndex < 0) {
			entityName = fullName;
		} else {
			entityName = fullName.substring(0, dotIndex);
			entryName = fullName.substring(dotIndex + 1);
		}
		Map<String, Object> param = new HashMap<String, Object>(1);
		param.put("FormId", entityName);
		JSONObject object;
		try {
			object = JSON.parseObject(cloudApi.queryBusinessInfo(Json.toString(param, true)));
		} catch (Exception e) {
			throw new IscBizException(e);
		}
		// Uses the same lookup and check as getEntityInfo. The difference is the related-entity
		// step below.
		checkBusinessInfoResult(object);
		List<Map<String, Object>> entity = null;
		if (null == entryName) {
			entity = getEntityInfoList(object);
		} else {
			entity = getEntryList(object, entryName);
		}
		// Appends to the same list in place, so the referenced forms' metadata follows the main
		// form's entries in the returned list.
		addRelatedEntity(ctx, object, entity);//增加关联的实体
		return entity;
	}

	/**
	 * <p>
	 * 添加关联实体到 List<Map<String, Object>> 中
	 * </p>
	 * 
	 * @param result  WebApi 取到的元数据信息
	 * @param entity   List<Map<String, Object>> 形式的元数据信息
	 */
	private static void addRelatedEntity(K3SkyWebApiContext ctx, Map<String, Object> result, List<Map<String, Object>> entity) {
		// Each missing level, whether Result, NeedReturnData or Entrys, ends the step quietly and
		// leaves the list unchanged.
		Map<String, Object> temp = (Map<String, Object>) result.get("Result");
		if (temp == null)
			return;
		Map<String, Object> needReturnData = (Map<String, Object>) temp.get("NeedReturnData");
		if (needReturnData == null)
			return;
		List<Map<String, Object>> list = (List<Map<String, Object>>) needReturnData.get("Entrys");
		if (list == null)
			return;
		// The set means a form referenced by several fields, or by several entries, is queried
		// once.
		Set<String> entitySet = new HashSet<String>();
		for (Map<String, Object> map : list) {
			List<Map<String, Object>> fields = (List<Map<String, Object>>) map.get("Fields");
			if (fields == null)
				continue;
			for (Map<String, Object> field : fields) {
				String lookUpObjectFormId= D.s(field.get("LookUpObjectFormId"));
				if (lookUpObjectFormId != null){
					entitySet.add(lookUpObjectFormId);
				}
			}
		}
		// Each referenced form is loaded with getEntityInfo, not the related variant, so
		// references are followed one level deep. If a lookup throws, that form is skipped and the
		// rest still load.
		for (String s : entitySet) {
			try {
				List<Map<String, Object>> entityInfo = getEntityInfo(ctx, s);
				entity.addAll(entityInfo);
			} catch (Exception e) {
			}
		}

	}

	
	/**
	 * 获取实体子体信息，直接返回指定的子表信息
	 * @param result
	 * @param entryName
	 * @return
	 */
	public static List<Map<String, Object>> getEntryList (Map<String, Object> result, String entryName) {
		// Only entries whose Key equals entryName are kept. No match gives an empty list, and
		// duplicate keys would each add their own set of maps.
		result = (Map<String, Object>) result.get("Result");
		Map<String, Object> needReturnData = (Map<String, Object>) result.get("NeedReturnData");
		List<Map<String, Object>> entryInfoList =  new ArrayList<Map<String,Object>>(12);
		if(null == needReturnData) {
			return entryInfoList;
		} 
		// Actions are computed once for the form and shared, as the same list object, by every
		// entry map built here.
		List<Map<String, Object>> actionsAndEvents = getActionsAndEvents(needReturnData);
		List<Map<String, Object>> entrys = (List<Map<String, Object>>) needReturnData.get("Entrys");
		
		for( Map<String, Object> entry : entrys) {
			if (entryName.equals(entry.get("Key"))) {
				//只保留 key 是指定的子表的实体信息
				getSingleEntry(entryInfoList, needReturnData, actionsAndEvents, entry);
			}
		}
		return entryInfoList;
	}

	
	/**
	 * Builds one entry map with isSyncEntity false, so its properties end with its own child
	 * sub-entries rather than every first-level entry. Its enum maps are appended right after it.
	 */
	private static void getSingleEntry(List<Map<String, Object>> entryInfoList, Map<String, Object> needReturnData,
			List<Map<String, Object>> actionsAndEvents, Map<String, Object> entry) {
		Object fullName = getFullName(needReturnData, entry);
		Object tableName = getTableName(entry);
		Object title = getTitle(needReturnData, entry);
		Map<String, Object> entryInfo = new HashMap<String, Object>(8);
		entryInfo.put("title", title);
		setBaseInfo(entryInfo, fullName, tableName);
		entryInfo.put("properties", getProperties(needReturnData, entry, false));
		entryInfo.put("actions", actionsAndEvents);
		entryInfoList.add(entryInfo);
		// 获取子实体的关联枚举数据
		getEnum(entryInfoList, needReturnData, entry);
	}

	/**
	 * <p>
	 * 获取实体信息(扁平化）
	 * </p>
	 * 
	 * @param result 原始的数据
	 * @return
	 */
	public static List<Map<String, Object>> getEntityInfoList(Map<String, Object> result) {
		// Returns an empty list when NeedReturnData is absent. Otherwise it expects Operations and
		// Entrys to be present lists.
		result = (Map<String, Object>) result.get("Result");
		List<Map<String, Object>> entityInfoList =  new ArrayList<Map<String,Object>>(12);
		Map<String, Object> needReturnData = (Map<String, Object>) result.get("NeedReturnData");
		if(null == needReturnData) {
			return entityInfoList;
		} 
		List<Map<String, Object>> actionsAndEvents = getActionsAndEvents(needReturnData);
		List<Map<String, Object>> entrys = (List<Map<String, Object>>) needReturnData.get("Entrys");
		// A form with no entries still yields one header map, built from form-level data with null
		// properties.
		if (entrys.size()<1) {
			entityAndEntryIsEmpty(entityInfoList, needReturnData, actionsAndEvents);
		}else {
			entityAndEntryIsNotEmpty(entityInfoList, needReturnData, actionsAndEvents, entrys);
		}
		return entityInfoList;
	}

	/**
	 * Produces one map per entry in Entrys order, each followed by its enum maps. Only the first
	 * entry is built as the header, and only if its EntityType is HeadEntity ignoring case.
	 */
	private static void entityAndEntryIsNotEmpty(List<Map<String, Object>> entityInfoList,
			Map<String, Object> needReturnData, List<Map<String, Object>> actionsAndEvents,
			List<Map<String, Object>> entrys) {
		int size = entrys.size();
		List<Object> entryTypes = new ArrayList<Object>(size);
		for (int i=0;i<size;i++) {
			Map<String, Object> entry= entrys.get(i);
			String entityType = D.s(entry.get(PARAM_ENTITY_TYPE));
			entryTypes.add(entityType);
			if (i==0&&entityType!=null&&entityType.equalsIgnoreCase(TYPE_HEAD_ENTITY)) {
				getEntity(entityInfoList, needReturnData, actionsAndEvents, entry);
			}else {
				getEntry(entityInfoList, needReturnData, actionsAndEvents, entry);
			}
			getEnum(entityInfoList, needReturnData, entry);
		} 
		// The check is an exact, case-sensitive match on the collected EntityType strings. When no
		// entry matches, a placeholder header map is appended after all the entries.
		if(!entryTypes.contains(TYPE_HEAD_ENTITY)) {
			entityAndEntryIsEmpty(entityInfoList, needReturnData, actionsAndEvents);
		}
	}

	/**
	 * Expects Fields to be a list. Every field with a non-empty Extends list becomes a standalone
	 * ENUM map.
	 */
	private static void getEnum(List<Map<String, Object>> entityInfoList, Map<String, Object> needReturnData,
			Map<String, Object> entry) {
		List<Map<String, Object>> fields = (List<Map<String, Object>>) entry.get("Fields");
		for (Map<String, Object> field : fields) {
			Object extend = field.get("Extends");
			if (ObjectUtils.isEmpty(extend))
				continue;
			if (extend instanceof List) {
				Map<String, Object> enumInfo = new HashMap<String, Object>(6);
				List<Map<String, Object>> name = (List<Map<String, Object>>) field.get("Name");
				Object title = name.get(0).get(FIELD_VALUE);
				// For form "F", entry "E" and field "K", full_name is "F.E.K" and name is
				// mur32("F.E.K"). fieldIsEnum hashes the same string, so the field's data_schema
				// points at this map.
				String enumName = needReturnData.get("Id") + "." + entry.get("Key")
						+ "." + field.get("Key");
				enumInfo.put("full_name", enumName);
				enumInfo.put("name", Hash.mur32(enumName));
				enumInfo.put("type", "ENUM");
				enumInfo.put("title", title);
				enumInfo.put("table_name", null);
				// The constants come from the Extends list itself, so no extra remote call is
				// made.
				enumInfo.put("consts", K3CloudEnumInfo.getEnumConstByEnumId((List<Map<String, Object>>) extend));
				entityInfoList.add(enumInfo);
			}else {//Extends 不是列表时无法解析，只记录日志
				String fromId = D.s(needReturnData.get("Id"));
				String fieldName = D.s(field.get("FieldName"));
				String elementType = D.s(field.get("ElementType"));
				log.info("元数据属性解析错误：单据:{}，属性列：{}，ElementType：{}，未知类型属性暂不解析。", fromId,fieldName,elementType);
			}
			
		}
	}

	private static void getEntry(List<Map<String, Object>> entityInfoList, Map<String, Object> needReturnData,
			List<Map<String, Object>> actionsAndEvents, Map<String, Object> entry) {
		Map<String, Object> entryInfo = new HashMap<String, Object>(8);
		// The map is added before it is filled. Later puts still show because the list holds the
		// same reference, and this keeps its position ahead of the entry's enums.
		entityInfoList.add(entryInfo);
		Object fullName = getFullName(needReturnData, entry);
		Object tableName = getTableName(entry);
		Object title = getTitle(needReturnData, entry);
		List<Map<String, Object>> properties = getProperties(needReturnData, entry, false);
		setBaseInfo(entryInfo, fullName, tableName);
		entryInfo.put("properties", properties);
		entryInfo.put("actions", actionsAndEvents);
		entryInfo.put("title", title);
	}

	/**
	 * Header entities get isSyncEntity true, which adds the master key property and one field per
	 * first-level entry. They also get an events list, which entry maps never have.
	 */
	private static void getEntity(List<Map<String, Object>> entityInfoList, 
			Map<String, Object> needReturnData, List<Map<String, Object>> actionsAndEvents, Map<String, Object> entry) {
		Map<String, Object> entityInfo = new HashMap<String, Object>();
		entityInfoList.add(entityInfo);
		Object fullName = getFullName(needReturnData, entry);
		Object tableName = getTableName(entry);
		Object title = getTitle(needReturnData, entry);
		List<Map<String, Object>> properties = getProperties(needReturnData, entry, true);

		setBaseInfo(entityInfo, fullName, tableName);
		entityInfo.put("properties", properties);
		entityInfo.put("actions", actionsAndEvents);
		entityInfo.put("events", filterActions(actionsAndEvents));
		entityInfo.put("title", title);
		

	}

	/**
	 * Keeps actions whose name, the OperationNumber, is in LISTEN_ACTION_LIST. For example, Save
	 * and Audit are kept and Forbid is dropped. The order of actions is preserved.
	 */
	private static Object filterActions(List<Map<String, Object>> list) {
		List<Map<String, Object>> events = new ArrayList<Map<String,Object>>(list.size());
		for (Map<String, Object> map : list) {
			String name = D.s(map.get("name"));
			if(LISTEN_ACTION_LIST.contains(name)) {
				events.add(map);
			}
		}
		return events;
	}

	/**
	 * For "F", indexOf gives -1, so name is "F". For "F.E" it gives 1, so name is mur32("F.E").
	 * fieldIsEntry and addChildrenEntry hash getFullName the same way, so an entry field's
	 * data_schema equals that entry's name.
	 */
	private static void setBaseInfo(Map<String, Object> entityInfo, Object fullName, Object tableName) {
		entityInfo.put("full_name", fullName);
		//全名不含子表部分时直接作为name，否则name取全名的hash
		if(fullName != null && D.s(fullName).indexOf('.') < 1) {
			entityInfo.put("name", fullName);
		}else {
			entityInfo.put("name", Hash.mur32(fullName));
		}
		entityInfo.put("table_name", tableName);
		entityInfo.put("type", "ENTITY");
	}

	/**
	 * Passing null for the entry makes title and full name fall back to the form's Name and Id,
	 * and table_name becomes the localized placeholder text from getTableName.
	 */
	private static void entityAndEntryIsEmpty(List<Map<String, Object>> entityInfoList,
			Map<String, Object> needReturnData, List<Map<String, Object>> actionsAndEvents) {
		Map<String, Object> entityInfo = new HashMap<String, Object>(8);
		entityInfoList.add(entityInfo);
		Object title = getTitle(needReturnData, null);
		Object fullName = getFullName(needReturnData, null);
		Object tableName = getTableName(null);
		setBaseInfo(entityInfo, fullName, tableName);
		entityInfo.put("title", title);
		entityInfo.put("properties", null);
		entityInfo.put("actions", actionsAndEvents);
		entityInfo.put("events", filterActions(actionsAndEvents));
	}

	/**
	 * Properties are ordered as entry primary key, master key (header only), sequence, declared
	 * fields, then entry-table fields. index rises by one for each.
	 */
	private static List<Map<String, Object>> getProperties(Map<String, Object> needReturnData, Map<String, Object> entry, boolean isSyncEntity) {
		List<Map<String, Object>> fields = (List<Map<String, Object>>) entry.get("Fields");
		Object mainEntityName = needReturnData.get("Id");
		Object masterId = needReturnData.get("MasterPKFieldName");
		Object seqFieldKey = entry.get("SeqFieldKey");
		Object entrysId = entry.get("Key");
		List<Map<String, Object>> propertiesList = new ArrayList<Map<String, Object>>(0);
		int index = 0;
		//主键类型
		String pkFieldType = D.s(needReturnData.get("PkFieldType"));
		String type = null;
		if (pkFieldType != null) {
			if (pkFieldType.contains("System.Int64")) {
				type = "long";
			} else if (pkFieldType.contains("System.Int32")) {
				type = "integer";
			} else if (pkFieldType.contains("System.String")) {
				type = DATA_TYPE_STRING;
			}
		}
		if (null != entry.get("EntryPkFieldName")) {
			propertiesList.add(getCustomField(entry.get("EntryPkFieldName"), true, false, "Id", index++, type));
		}
		
		if (null != masterId&&isSyncEntity) {
			propertiesList.add(getCustomField(masterId, false, true, "msterID", index++, type));
		}
		if (null != seqFieldKey) {
			// The sequence column is always typed "integer", whatever PkFieldType says.
			propertiesList.add(getCustomField(seqFieldKey, false, true, "Seq", index++, "integer"));
		}
		for(Map<String, Object> field : fields) {
			Object fieldName = getProperLabel(field);
			//字段类型
			int fieldType = D.i(field.get("FieldType"));
			//基础字段类型
			int elementType = D.i(field.get("ElementType"));
			// Fields for which getDataType returns ENUM are built with the enum layout. All
			// others, including unknown codes, go through fieldIsOther.
			String data_type = getDataType(elementType, fieldType);
			if(data_type.equalsIgnoreCase("ENUM")) {
				propertiesList.add(fieldIsEnum(mainEntityName, entrysId, field, index++));
			}else {
				propertiesList.add(fieldIsOther(index++, field, fieldName, elementType, data_type));
			}
		}
		// The header lists every first-level entry as a field, while an entry lists only the
		// entries whose ParentKey is its own Key.
		if (isSyncEntity) {		// 表头：添加所有一级子表
			fieldIsEntry(propertiesList, needReturnData);
		} else {	// 子表：添加其下级子表
			addChildrenEntry(propertiesList, needReturnData, entry);
		}
		return propertiesList;
	}

	/**
	 * <p>
	 * 创建自定义的元数据属性信息
	 * </p>
	 * 
	 * @param name
	 *            key和name
	 * @param isPK
	 *            是否是主键
	 * @param isNull
	 *            是否为空
	 * @param remark
	 *            remark
	 * @param index
	 *            属性序号
	 * @param type
	 *            属性类型
	 * @return 元数据属性信息
	 */
	private static Map<String, Object> getCustomField(Object name, boolean isPK, boolean isNull, String remark,
			int index, String type) {
		Map<String, Object> pkField = new HashMap<String, Object>(8);
		pkField.put("name", name);
		pkField.put("label", name);
		// A null type is stored as "long". is_primary_key and is_nullable are taken as given, and
		// the remark carries the fixed label passed in.
		pkField.put("data_type", type != null ? type : "long");
		pkField.put("data_schema", null);
		pkField.put("is_primary_key", isPK);
		pkField.put("is_nullable", isNull);
		pkField.put("index", index);
		pkField.put("remark", remark);
		return pkField;
	}


	/**
	 * Numbering continues from the current list size. Header and SubEntryEntity entries are
	 * skipped, so only first-level tables become fields of the header.
	 */
	private static void fieldIsEntry(List<Map<String, Object>> propertiesList, Map<String, Object> needReturnData) {
		List<Map<String, Object>> entrys = (List<Map<String, Object>>) needReturnData.get("Entrys");
		int index = propertiesList.size();
		for (Map<String, Object> en : entrys) {
			if (en == null)
				continue;
			if (isEntity(en) || TYPE_SUB_ENTRY_ENTITY.equals(D.s(en.get(PARAM_ENTITY_TYPE)))) {
				continue;
			}

			Object fullName = getFullName(needReturnData, en);
			Object title = getTitle(needReturnData, en);
			Map<String, Object> entryFieldMap = new HashMap<String, Object>(9);
			//作为字段，对外也需要使用的key
			entryFieldMap.put("name", en.get("Key"));
			entryFieldMap.put("label", title);
			entryFieldMap.put("is_primary_key", false);
			entryFieldMap.put("is_nullable", false);
			entryFieldMap.put("index", index++);
			// getEntityType expects EntityType to be present. EntryEntity is reported as
			// "ENTRIES".
			entryFieldMap.put("data_type", getEntityType(en));
			entryFieldMap.put("data_schema", Hash.mur32(fullName));//引用字段name需要进行hash。
			entryFieldMap.put("remark", en.get("EntryName"));
			entryFieldMap.put("title", title);
			propertiesList.add(entryFieldMap);
		}
	}

	private static void addChildrenEntry(List<Map<String, Object>> propertiesList, Map<String, Object> needReturnData,
			Map<String, Object> entry) {
		List<Map<String, Object>> entrys = (List<Map<String, Object>>) needReturnData.get("Entrys");
		int index = propertiesList.size();

		for (Map<String, Object> en : entrys) {
			// Keeps only entries whose ParentKey is non-null and equals this entry's Key. For
			// example, a SubEntryEntity with ParentKey "E" becomes a field of entry "E".
			if (en == null || (D.s(en.get("ParentKey")) == null || !D.s(en.get("ParentKey"))
					.equals(entry.get("Key")))) {
				continue;
			}

			Object fullName = getFullName(needReturnData, en);
			Object title = getTitle(needReturnData, en);
			Map<String, Object> entryFieldMap = new HashMap<String, Object>(9);

			entryFieldMap.put("name", en.get("Key"));
			entryFieldMap.put("label", title);
			entryFieldMap.put("is_primary_key", false);
			entryFieldMap.put("is_nullable", false);
			entryFieldMap.put("index", index++);
			entryFieldMap.put("data_type", getEntityType(en));
			entryFieldMap.put("data_schema", Hash.mur32(fullName));
			entryFieldMap.put("remark", en.get("EntryName"));
			entryFieldMap.put("title", title);
			propertiesList.add(entryFieldMap);
		}
	}

	/**
	 * Both table kinds collapse to "ENTRIES". Any other EntityType string is returned unchanged,
	 * and a missing value fails on equals.
	 */
	private static Object getEntityType(Map<String, Object> en) {
		Object entityType = en.get(PARAM_ENTITY_TYPE);
		if (entityType.equals(TYPE_ENTRY_ENTITY) || entityType.equals(TYPE_SUB_ENTRY_ENTITY)) {
			return "ENTRIES";
		}
		return entityType;
	}

	private static Map<String, Object> fieldIsOther(int index, Map<String, Object> field,
			Object fieldName, int elementType, String data_type) {
		Map<String, Object> item = new HashMap<String, Object>(8);
		String lookUpObjectFormId = D.s(field.get("LookUpObjectFormId"));
		String groupFieldTableName= D.s(field.get("GroupFieldTableName"));
		//作为字段，对外也需要使用的key
		item.put("name", field.get("Key"));
		// Matching ignores case. With ControlFieldKey "FCtl" the type becomes "MultiREF?FCtl", and
		// a missing key gives "MultiREF?null".
		if (data_type.equalsIgnoreCase("MultiREF")) {
			//多表关联字段的类型附带控制字段
			String controlFieldKey = D.s(field.get("ControlFieldKey"));
			item.put("data_type", data_type + '?' + controlFieldKey);
		} else {
			item.put("data_type", data_type);
		}
		item.put("label", fieldName);
		// For element type 32 data_schema holds the group table name; for other fields it is
		// LookUpObjectFormId, which may be null.
		if (elementType == 32) {
			// 字段分组映射全名为分组名称
			item.put("data_schema", groupFieldTableName);
		} else {
			item.put("data_schema", lookUpObjectFormId);
		}
		
		item.put("is_primary_key", false);
		// Required-ness comes from MustInput through getProperIsNull.
		item.put("is_nullable", getProperIsNull(field));
		item.put("index", index);
		item.put("remark", field.get("PropertyName"));
		return item;
	}

	/**
	 * The label is the first Name entry's Value. data_schema depends on where the enum's values
	 * can be found.
	 */
	private static Map<String, Object> fieldIsEnum(Object mainEntityName, Object entrysId, Map<String, Object> field, int index) {
		List<Map<String, String>> name = (List<Map<String, String>>) field.get("Name");
		String value = name.get(0).get(FIELD_VALUE);

		Map<String, Object> enumField = new HashMap<String, Object>(6);
		Object enumObjectId = field.get("EnumObjectId");
		// When Extends is present, the hash of "form.entry.field" matches the name of the ENUM map
		// that getEnum builds from that Extends list.
		if (null != field.get("Extends")) {
			Object dataSchema = Hash.mur32(mainEntityName + "." + entrysId + "." + field.get("Key"));
			setEnumField(enumField, field, dataSchema, value, index);
		} else if (null != enumObjectId) {
			// Without Extends, the enum is identified by the hash of EnumObjectId instead, and no
			// ENUM map is emitted for it here.
			Object dataSchema = Hash.mur32(enumObjectId);
			setEnumField(enumField, field, dataSchema, value, index);
		} else {
			// With neither source, data_schema holds a localized placeholder text rather than a
			// hash.
			setEnumField(enumField, field, 
					ResManager.loadKDString("无数据", "K3SkyEntityInfo_0", "isc-iscb-connector-other"),
					value, index);
		}
		return enumField;
	}

	private static void setEnumField(Map<String, Object> enumField, Map<String, Object> field, Object dataSchema,
			String value, int index) {
		enumField.put("data_type", "ENUM");
		enumField.put("data_schema", dataSchema);
		// Constants are left null on the field because they live in the separate ENUM map that
		// data_schema names.
		enumField.put("consts", null);
		enumField.put("is_nullable", getProperIsNull(field));
		enumField.put("label", value);
		enumField.put("index", index);
		enumField.put("name", field.get("Key"));
		enumField.put("remark", field.get("PropertyName"));
	}

	private static boolean getProperIsNull(Map<String, Object> field) {
		boolean is_nullable = false;
		// Integer.equals is type-strict, so the result is true only when MustInput is an Integer
		// equal to 0. Any other value, such as 1, gives false, and a missing MustInput fails on
		// the call.
		if (field.get("MustInput").equals(0)) {
			is_nullable = true;
		}
		return is_nullable;
	}

	private static Object getProperLabel(Map<String, Object> field) {
		// Assumes Name is a non-empty list of maps and takes the first one's Value as the label.
		List<Map<String, Object>> name = (List<Map<String, Object>>) field.get("Name");
		return name.get(0).get(FIELD_VALUE);
	}

	/**
	 * The header, or no entry, gives the bare form Id such as "F". Any other entry gives "F" plus
	 * "." plus its Key, such as "F.E".
	 */
	private static Object getFullName(Map<String, Object> needReturnData, Map<String, Object> entryMap) {
		if (null == entryMap || isEntity(entryMap)) {
			return needReturnData.get("Id");
		} else {
			return needReturnData.get("Id") + "." + entryMap.get("Key");
		}
	}

	private static Object getTableName(Map<String, Object> entry) {
		// Both a null entry and an empty entry map yield the localized placeholder text instead of
		// a real table name.
		if (null == entry || entry.isEmpty()) {
			return ResManager.loadKDString("表头无数据，不可使用", "K3SkyEntityInfo_1", "isc-iscb-connector-other"); 
		} else {
			return entry.get("TableName");
		}
	}

	/**
	 * The header gives the form's first Name value, such as "Order". An entry gives "Order.Lines",
	 * and a sub-entry whose parent is found by ParentKey gives "Order.Lines.Detail". If no parent
	 * is found, the two-part form is used.
	 */
	private static Object getTitle(Map<String, Object> needReturnData, Map<String, Object> entry) {
		List<Map<String, Object>> resultName = (List<Map<String, Object>>) needReturnData.get("Name");
		Object entityName = resultName.get(0).get(FIELD_VALUE);
		if (null == entry || isEntity(entry)) {
			return entityName;
		} else {
			if (TYPE_SUB_ENTRY_ENTITY.equals(D.s(entry.get(PARAM_ENTITY_TYPE)))) {
				List<Map<String, Object>> entrys = (List<Map<String, Object>>) needReturnData.get(FIELD_ENTRYS);
				for (Map<String, Object> map : entrys) {
					if (D.s(entry.get("ParentKey")) == null || !D.s(entry.get("ParentKey")).equals(map.get("Key"))) {
						continue;
					}
					List<Map<String, Object>> parentEntrysName = (List<Map<String, Object>>) map.get("Name");
					Object name = parentEntrysName.get(0).get(FIELD_VALUE);
					entityName = entityName + "." + name;
					break;
				}
			}
			List<Map<String, Object>> entrysName = (List<Map<String, Object>>) entry.get("Name");
			Object entryName = entrysName.get(0).get(FIELD_VALUE);
			return entityName + "." + entryName;
		}
	}

	/***
	 * 
	 * 功能描述:判断是否为实体类型
	 * 
	 * @param entryMap
	 * @return boolean
	 */
	private static boolean isEntity(Map<String, Object> entryMap) {
		// Only an EntityType equal to HeadEntity, ignoring case, counts as the header. A null,
		// empty or any other type yields false.
		boolean isEntityResult = false;
		String entityType = D.s(entryMap.get(PARAM_ENTITY_TYPE));
		if (StringUtil.isEmpty(entityType)) {
			isEntityResult = false;
		} else if (entityType.equalsIgnoreCase(TYPE_HEAD_ENTITY)) {
			isEntityResult = true;
		}
		return isEntityResult;
	}

	/**
	 * <p>
	 * 返回元数据的动作和事件信息
	 * </p>
	 * 
	 * @param needReturnData WebApi 返回的原始元数据信息
	 * @return ActionsAndEvents
	 */
	private static List<Map<String, Object>> getActionsAndEvents(Map<String, Object> needReturnData) {
		// Expects Operations to be a list. Each action's name is its OperationNumber and its label
		// is the first OperationName Value.
		List<Map<String, Object>> operations = (List<Map<String, Object>>) needReturnData.get("Operations");
		if (operations.size() < 1) {
			return new ArrayList<Map<String, Object>>();
		}
		List<Map<String, Object>> actionsList = new ArrayList<Map<String, Object>>(0);
		// The index counts only kept operations, so numbers stay contiguous. From [Save, Print,
		// Audit], Save gets index 0 and type "save", Audit gets index 1 and type "update", and
		// Print is dropped because it is not a key in the map.
		int index = 0;
		for (Map<String, Object> operation : operations) {

			Map<String, Object> actionsmap = new HashMap<String, Object>(0);

			String name = D.s(operation.get("OperationNumber"));
			//暂不支持的类型不返回给AL
			if(!operationTypeMap.containsKey(name)) {
				continue;
			}
			List<Map<String, Object>> operationName = (List<Map<String, Object>>) operation.get("OperationName");
			Map<String, Object> operationNameOne = operationName.get(0);
			String label = D.s(operationNameOne.get(FIELD_VALUE));
			actionsmap.put("index", index++);
			actionsmap.put("name", name);
			actionsmap.put("label", label);

			actionsmap.put("type", operationTypeMap.get(name));
			actionsList.add(actionsmap);

		}
		return actionsList;
	}

	/**
	 * 
	 * 功能描述:根据元属性的不同返回不同的数据类型
	 * 
	 * @param elementType
	 * @param fieldType
	 * @return String
	 */
	public static String getDataType(int elementType, int fieldType) {
		// elementType alone decides the type for the listed codes. Codes 9, 40 and 2011 give
		// "ENUM", code 16 gives "MultiREF" and code 32 gives "RADIOGROUP", and each of these
		// changes how the field is built.
		switch (elementType) {
		case 1:
			return DATA_TYPE_STRING;
		case 2:
			return DATA_TYPE_DECIMAL;
		case 3:
			return "integer";
		case 4:
			return "date";
		case 5:
			return DATA_TYPE_DATETIME;
		case 6:
			return DATA_TYPE_STRING;
		case 7:
			return "REF";
		case 8:
			return "boolean";
		case 9:
			return "ENUM";
		case 12:
			return DATA_TYPE_STRING;
		case 13:
			return "REF"; // 关联基础资料字段
		case 14:
			/** 基础资料属性字段 */
			return "variant";
		case 16:
			/** 多表关联字段 */
			return "MultiREF";
		case 17:
			/** 仓库字段 */
			return "REF";
		case 18:
			/** 基础资料字段 */
			return "REF";
		case 19:
			/** 自定义下拉字段 */
			return "REF";
		case 20:
			return DATA_TYPE_DECIMAL;
		case 21:
			return DATA_TYPE_DECIMAL;
		case 22:
			return DATA_TYPE_DECIMAL;
		case 25:
			/** 下拉单选框 */
			return "RADIO";
		case 26:
			return DATA_TYPE_DATETIME;
		case 27:
			/** 多表关联字段 */
			return "REF";
		case 28:
			return DATA_TYPE_DATETIME;
		case 32:
			/** 字段分组 */
			return "RADIOGROUP";
		case 36:
			/** 国际化字段 */
			return "ml_string_k3c";
		case 40:
			/** 关联表单字段 */
			return "ENUM";
		case 44:
			/** 单据字段 */
			return "BILLTYPE";
		case 46:
			/** 编码规则字段 */
			return "UNIT";
		case 47:
			return DATA_TYPE_DECIMAL;
		case 51:
			return DATA_TYPE_STRING; /** 短文本 */
		case 56:
			/** 库存引用 */
			return "REF";
		case 2011:
			/** 预付款 */
			return "ENUM";
		default:
			// 未识别的 elementType 按 fieldType 映射
			switch (fieldType) {
			case 61:
				return DATA_TYPE_DATETIME;
			default:
				return "unknown("+elementType+","+fieldType+")";
			}
		}
	}
}
