/*
 * Sets an entry field: the incoming entry value becomes a list of entry models, each built by
 * K3SkyWebApiAction.getModelData against the entry's own metadata. Before a row is built,
 * checkOperationType resolves its primary key. On insert the key is removed from the row; on
 * update the existing row is looked up by the entry's candidate keys plus the parent's key value,
 * then its id is written in, or the key is removed when no row exists. entryMetaData is state
 * shared between checkOperationType, which sets it, and getFilter, which reads it, so the filter
 * must be built after that call.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk.setter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudSetter;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3SkyQueryBillObject;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3SkyWebApiAction;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3SkyWebApiContext;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.QueryCloudData;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class K3SkyEntriesSetter implements K3CloudSetter {
    private Map<Object, List<Object>> dataTypeMap;
    private Boolean isInsert;
    private K3SkyWebApiContext ctx;
    private Map<String, List<String>> judgeFields;
    /**
     * Metadata of the current entry, loaded in checkOperationType; getFilter reads field types
     * from it.
     */
    private Map<Object, List<Object>> entryMetaData;

    public K3SkyEntriesSetter(K3SkyWebApiContext ctx, Map<Object, List<Object>> dataTypeMap, Map<String, List<String>> judgeFields, Boolean isInsert) {
        this.dataTypeMap = dataTypeMap;
        this.isInsert = isInsert;
        this.ctx = ctx;
        this.judgeFields = judgeFields;
    }

    @Override
    public void setObjValue(Map<String, Object> modelDataMap, Map.Entry<String, Object> cloudDataMap) {
        String key = cloudDataMap.getKey();
        Object value = cloudDataMap.getValue();
        // A single map is one entry row, a list may hold rows or be a ready value, and anything
        // else is copied unchanged.
        if (value instanceof Map) {
        	
        	getEntryFromMap(modelDataMap, key, (Map<String, Object> )value);
        } else if (value instanceof List) {
        	getEntryFromList(modelDataMap, key, value);
        } else {
        	modelDataMap.put(key, value);
        }
    }

	@SuppressWarnings("unchecked")
	private void getEntryFromList(Map<String, Object> modelDataMap, String key, Object value) {
		List<Map<String, Object>> rows =(List<Map<String, Object>>)value;
		List<Map<String, Object>>  entryList = new ArrayList<Map<String, Object>>(rows.size());
		for (Map<String, Object> m : rows) {
		    //区分下是否就是分录的那个值,还是就是多个分录中的一个分录值
		    if (!m.containsKey("Key") && !m.containsKey("Value")) {
		    	buildEntryData(modelDataMap, key, entryList, m);
		    } else {
		    	modelDataMap.put(key, value);
		    }
		}
	}

	private void getEntryFromMap(Map<String, Object> modelDataMap, String key, Map<String,Object> value) {
		// value.size() only sizes the list; a single row is added to it.
		List<Map<String, Object>>  entryList = new ArrayList<Map<String, Object>>(value.size());
		buildEntryData(modelDataMap, key, entryList, value);
	}

	private void buildEntryData(Map<String, Object> modelDataMap, String key, List<Map<String, Object>> entryList,
			Map<String, Object> value) {
		// 处理分录主键
		checkOperationType(modelDataMap, key, value);
		// checkOperationType runs first because it removes or fills the primary key inside value,
		// which getModelData then reads.
		Map<String, Object> entryModel = new LinkedHashMap<String, Object>(16);
		// The list is stored before the row is added, so rows appended across calls in
		// getEntryFromList all end up under key.
		modelDataMap.put(key, entryList);
		// Index 1 of the entry's dataTypeMap list holds its schema, the same value
		// checkOperationType uses.
		Map<Object, List<Object>> entityEntryMetaDataToMap = K3SkyWebApiAction.getEntryMetaData(ctx, dataTypeMap.get(key).get(1));
		entryList.add(K3SkyWebApiAction.getModelData(ctx, entityEntryMetaDataToMap, value, judgeFields, entryModel, null, isInsert));
	}

    private void checkOperationType(Map<String, Object> modelDataMap, String entryKey, Map<String, Object> entryValue) {
        List<String> judgeField = this.judgeFields.get(entryKey);
        // Every entry needs at least one candidate key, on insert too, even though only the update
        // path queries by them.
        if (null == judgeField || judgeField.size() < 1) {
            throw new IscBizException(String.format(ResManager.loadKDString("分录（%s）未设置候选键。", "K3SkyEntriesSetter_8", "isc-iscb-connector-other", new Object[0]), entryKey));
        }
        List<Object> entryType = this.dataTypeMap.get(entryKey);
        String schema = D.s(entryType.get(1));
        this.entryMetaData = K3SkyWebApiAction.getEntryMetaData(ctx, schema);
        // A $pk value in the row names its primary key field; otherwise the key from the entry
        // metadata is used.
        String entryPk = D.s(entryValue.get("$pk"));
        entryPk = (entryPk == null ? K3SkyWebApiAction.getPrimaryKey(entryMetaData) : entryPk);
        String entityFullName = K3SkyWebApiAction.getFullNameBySchema(ctx, schema);
        // On insert the row goes without its id, so the primary key field is removed.
        if (this.isInsert) {
            entryValue.remove(entryPk);
        } else {
            checkEntryOperationType(modelDataMap, entryKey, entryValue, judgeField, entryPk, entityFullName);
        }

    }

    private void checkEntryOperationType(Map<String, Object> modelDataMap, String key, Map<String, Object> value, List<String> judgeField, String fieldKey, String entityFullName) {
        // The parent key name comes from the parent dataTypeMap and its value from the model built
        // so far, so the parent key must already be set for the filter to match.
        String entityPK = K3SkyWebApiAction.getPrimaryKey(this.dataTypeMap);
        entryUpdate(key, value, judgeField, fieldKey, entityFullName, entityPK, modelDataMap.get(entityPK));
    }

    private void entryUpdate(String key, Map<String, Object> value, List<String> judgeField, String fieldKey, String entityFullName, String entityPK, Object entityId) {
        Map<String, Object> filterMap = new HashMap<String, Object>(1);
        filterMap.put(entityPK, entityId);
        Object entryFilter = getFilter(value, judgeField, filterMap);
        Object entryFieldKeys = getFieldKeys(key, fieldKey);
        // Queries the parent form for the entry id column only, filtered by candidate keys and
        // parent id.
        List<List<Object>> entryPks = new K3SkyQueryBillObject(ctx, entityFullName, entryFieldKeys, entryFilter).invoke();
        final int entrySize = entryPks.size();
        // No match means the row is new, so its id is removed; one match fills in its id; more
        // than one is ambiguous and throws.
        if (entrySize < 1) {
            // 不存在分录
            value.remove(fieldKey);
        } else if (entrySize > 1) {
            throw new IscBizException(String.format(ResManager.loadKDString("分录(%1$s)根据候选键条件：%2$s查出分录数据%3$s条", "K3SkyEntriesSetter_9", "isc-iscb-connector-other", new Object[0]), key, entryFilter, entrySize));
        } else {
            // 只有一个分录
            Object entryId = entryPks.get(0).get(0);
            value.put(fieldKey, entryId);
        }

    }

    /**
     * Builds the entry id column as key_fieldKey: FEntity and FEntryID give FEntity_FEntryID; a
     * null fieldKey gives an empty builder.
     */
    private StringBuilder getFieldKeys(String pk, String fieldKey) {
        StringBuilder stringBuilder = new StringBuilder();
        if (null != fieldKey) {
            stringBuilder.append(pk).append('_').append(fieldKey);
        }
        return stringBuilder;
    }

    /**
     * 生成查询分录数据的语句
     */
    private Object getFilter(Map<String, Object> entryMap, List<String> judgeField, Map<String, Object> filterMap) {
        // Each candidate key becomes key = 'value', joined by and, then each parent pair is
        // appended with and: keys A and B whose converted values are a and b, plus FID 100, give A
        // = 'a' and B = 'b' and FID = '100'.
        StringBuilder stringBuilder = new StringBuilder();
        int size = judgeField.size();
        for (int i = 0; i < size; i++) {
            String key = judgeField.get(i);
            Object entryValue = entryMap.get(key);
            // A candidate key with no value in the row cannot pick out a row, so it throws.
            if (null == entryValue)
                throw new IscBizException(String.format(ResManager.loadKDString("分录候选键 (%s) 未赋值", "K3SkyEntriesSetter_10", "isc-iscb-connector-other", new Object[0]), key));
            List<Object> objects = entryMetaData.get(key);
            Object fieldType = null;
            // A key missing from the entry metadata is converted with a null type.
            if (objects != null)
                fieldType = objects.get(0);
            Object filterValue = QueryCloudData.getFilterByType(ctx, entryValue, fieldType);
            stringBuilder.append(key).append(" = ").append('\'').append(escapeQuote(filterValue)).append('\'');
            if (i < size - 1)
                stringBuilder.append(" and ");
        }
        if (filterMap != null) {
            for (Map.Entry<String, Object> m : filterMap.entrySet()) {
                stringBuilder.append(" and ").append(m.getKey()).append(" = ").append('\'').append(escapeQuote(m.getValue())).append('\'');
            }
        }
        return stringBuilder;
    }

    private static String escapeQuote(Object value) {
        // Doubles single quotes so values stay inside their quoted literal.
        return String.valueOf(value).replace("'", "''");
    }

}
