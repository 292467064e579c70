/*
 * Reads business documents from a remote ERP web API and turns them into plain maps keyed by
 * integration-object property names. get chooses between a paginated reader and one built from a
 * full id list, which getBillCode gathers page by page through ExecuteBillQuery using a filter
 * string and an order string built from filter and sort maps. getSrcData maps each response field
 * to its property through metadata rows, where prop_remark names the response key, and recurses
 * into entries and references by looking up their metadata through getEntryMeta. Metadata lookups
 * cover every data source linked to the context's connection config, and getEntryMeta may trigger
 * one metadata sync before giving up.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.attachment.k3cloudAttachmentUtil;
import kd.isc.iscb.platform.core.dc.e.d.MultiLangStringUtil;
import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;
import kd.isc.iscb.util.connector.TableUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;

/**
 * All members are static and the class keeps no per-call state; NO_QUOTATION_TYPE is only read
 * after class initialisation.
 */
public class QueryCloudData {


    private static final String KEY_VALUE = "Value";
    /**
     * Wrapper key that getSrcData unwraps once, and that checkApiViewResult inspects at two
     * levels.
     */
    private static final String KEY_RESULT = "Result";
    private static final String KEY_RESPONSESTATUS = "ResponseStatus";
    private static final String KEY_ISSUCCESS = "IsSuccess";
    /**
     * Service stub name that queryBillList passes to the generic execute call to load several
     * bills in one request.
     */
    private static final String LOAD_BILLS_API = "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.LoadBills";
    /**
     * Delimiter for string literals in the filter text, and for each item of a parenthesised value
     * list.
     */
    public static final char SINGLE_QUOTE = '\'';

    /**
     * When TableUtil.useBatchQuery accepts the requires map, the paginated reader fetches data
     * itself; otherwise every matching id is collected up front with getBillCode and handed to
     * K3SkyObjectReader.
     */
    public static ObjectReader<Map<String, Object>> get(K3SkyWebApiContext ctx, String entity, Map<String, Object> requires, List<Map<String, Object>> filter, List<Map<String, String>> orderBy) {
        if (TableUtil.useBatchQuery(requires)) {
            return new K3PaginationReader(ctx, requires, entity, filter, orderBy);
        } else {
            List<Object> ids = QueryCloudData.getBillCode(ctx, filter, orderBy, entity);
            return new K3SkyObjectReader(ctx, requires, ids, entity);
        }
    }

    /**
     * A null or empty entity name yields an empty collection instead of an error. Otherwise the
     * entity is looked up by full name across all data sources of the connection, and the
     * "prop_entryentity" rows (one per property) are returned.
     */
    public static DynamicObjectCollection getEntityMeta(K3SkyWebApiContext ctx, String entityName) {
        if (null != entityName && (!entityName.isEmpty())) {

            List<DynamicObject> dataSource = getDataSource(ctx);
            List<Long> dataSourceIds = new ArrayList<>(dataSource.size());

            for (DynamicObject source : dataSource) {
                dataSourceIds.add(source.getLong("id"));
            }

            DynamicObject dynamicObject = MetaDataSchema.getOne(dataSourceIds, entityName, new String[]{"ENTITY"});
            // The error lists every searched data source, because the object only needs to exist
            // under any one of them.
            if (dynamicObject == null) {
                String dataSourceName = getAllDataSourceName(dataSource);
                throw new IscBizException(String.format(
                        ResManager.loadKDString("在以下数据源（%1$s）找不到全名为（%2$s）的集成对象，请去集成对象列表新建并同步该集成对象。（若这里提示的数据源有多个，只需要在任意一个数据源下新增并同步）",
                                "QueryCloudData_0",
                                "isc-iscb-connector-other"),
                        dataSourceName,
                        entityName));
            }
            return dynamicObject.getDynamicObjectCollection("prop_entryentity");
        }
        return new DynamicObjectCollection();
    }

    /**
     * Joins the data source names with a full-width comma and no trailing separator: names A, B
     * and C give "A，B，C", and an empty list gives "".
     */
    private static String getAllDataSourceName(List<DynamicObject> dataSource) {
        StringBuilder name = new StringBuilder();

        for (int i = 0; i < dataSource.size(); i++) {
            DynamicObject object = dataSource.get(i);
            if (i == dataSource.size() - 1) {
                name.append(object.getString("name"));
            } else {
                name.append(object.getString("name")).append('，');
            }
        }
        return name.toString();
    }


    /**
     * Resolves every data source linked to the connection config's id and returns their config
     * objects. An empty result throws with the config number, so callers always receive at least
     * one source and a non-empty id list.
     */
    private static List<DynamicObject> getDataSource(K3SkyWebApiContext ctx) {
        DynamicObject link = ctx.getConfig();
        List<DataSource> dataSources = DataSource.getAllByDbLink(link.getLong("id"));

        if (dataSources.isEmpty()) {
            String number = link.getString("number");
            throw new IscBizException(
                    String.format(ResManager.loadKDString("根据编码为（%s）的连接配置没有找到关联的数据源。", "QueryCloudData_1", "isc-iscb-connector-other"),
                            number));
        }
        List<DynamicObject> dynamicObjects = new ArrayList<>(dataSources.size());
        for (DataSource dataSource : dataSources) {
            dynamicObjects.add(dataSource.getConfig());
        }
        return dynamicObjects;
    }

    /**
     * Unlike getEntityMeta, this looks the object up by number (the field's data_schema). The
     * order of steps matters: the sync attempt must run before throwNoMetaDataTip, or a missing
     * object would fail without the retry.
     */
    public static DynamicObjectCollection getEntryMeta(K3SkyWebApiContext ctx, Object dataSchema) {

        List<DynamicObject> dataSource = getDataSource(ctx);
        List<Long> dataSourceIds = new ArrayList<>(dataSource.size());

        for (DynamicObject source : dataSource) {
            dataSourceIds.add(source.getLong("id"));
        }

        DynamicObject dynamicObject = MetaDataSchema.getOneByNumber(dataSourceIds, D.s(dataSchema), new String[]{"ENTITY"});

        dynamicObject = syncDynamicObject(ctx, dataSchema, dynamicObject, dataSourceIds);

        throwNoMetaDataTip(ctx, dataSchema, dynamicObject, dataSource);

        return dynamicObject.getDynamicObjectCollection("prop_entryentity");
    }

    /**
     * Does nothing when the object was found. When the context names an entity, the short message
     * says a sync was already attempted; otherwise a message with three troubleshooting steps is
     * built from separately localised lines joined by CRLF.
     */
    private static void throwNoMetaDataTip(K3SkyWebApiContext ctx, Object dataSchema, DynamicObject dynamicObject, List<DynamicObject> dataSource) {
        if (dynamicObject == null) {
            String dataSourceName = getAllDataSourceName(dataSource);
            if (ctx.getEntity() != null) {
                throw new IscBizException(String.format(
                        ResManager.loadKDString("找不到关联数据源（%1$s）且编码为（%2$s）的集成对象；已尝试自动同步一次集成对象，但依然找不到集成对象，请稍候重试或检查字段数据是否有误。",
                                "QueryCloudData_17",
                                "isc-iscb-connector-other"),
                        dataSourceName,
                        dataSchema));
            }
            throw new IscBizException(String.format(
                    ResManager.loadKDString("找不到关联数据源（%1$s）且编码为（%2$s）的集成对象；",
                            "QueryCloudData_2",
                            "isc-iscb-connector-other"),
                    dataSourceName,
                    dataSchema)
                    + "\r\n"
                    + ResManager.loadKDString("问题排查步骤：",
                    "QueryCloudData_3",
                    "isc-iscb-connector-other")
                    + "\r\n"
                    + String.format(
                    ResManager.loadKDString("1、请用编码（%s)到集成对象列表中查找集成对象，存在则打开集成对象点击按钮【修改】->【保存】；",
                            "QueryCloudData_4",
                            "isc-iscb-connector-other"), dataSchema)
                    + "\r\n"
                    + ResManager.loadKDString("2、如果第1步没有找到集成对象，请找到报错的【集成方案】打开【源对象】或者【目标对象】点击按钮【修改】->【同步】->【保存】；",
                    "QueryCloudData_5",
                    "isc-iscb-connector-other")
                    + "\r\n"
                    + ResManager.loadKDString("3、如果第2步没有找到集成对象，请到【集成元数据】->【集成对象】选择你自己创建的星空数据源点击【批量同步元数据】按钮；",
                    "QueryCloudData_6",
                    "isc-iscb-connector-other"));
        }
    }

    /**
     * Only acts when the lookup failed and the context names a main entity. It finds that entity's
     * metadata by number, syncs it by id and repeats the lookup for the nested schema. If the main
     * entity's metadata is also missing, the null passes through unchanged.
     */
    public static DynamicObject syncDynamicObject(K3SkyWebApiContext ctx, Object dataSchema, DynamicObject dynamicObject, List<Long> dataSourceIds) {
        if (dynamicObject == null && ctx.getEntity() != null) {
            DynamicObject mainMetaData = MetaDataSchema.getOneByNumber(dataSourceIds, ctx.getEntity(), new String[]{"ENTITY"});
            if (mainMetaData != null) {
                MetaSchemaUtil.syncMetaSchema(mainMetaData.getLong("id"));
                dynamicObject = MetaDataSchema.getOneByNumber(dataSourceIds, D.s(dataSchema), new String[]{"ENTITY"});
            }

        }
        return dynamicObject;
    }

    /**
     * Builds one output record from a response map. Metadata rows whose prop_name has a null value
     * in requires are skipped. For the rest, the value under prop_remark is read from the response
     * and formatted by data_type. For example, requires {"number": true} with a row prop_name
     * "number", prop_remark "FNumber" gives {"number": billInfo["FNumber"]}. A null billInfo or
     * metaData yields an empty map.
     */
    public static Map<String, Object> getSrcData(K3SkyWebApiContext ctx, Map<String, Object> billInfo, DynamicObjectCollection metaData, Map<String, Object> requires) {
        if (null != billInfo && null != metaData) {
            Object result = billInfo.get(KEY_RESULT);
            // The response may wrap the document as Result.Result; when the outer Result is
            // non-empty it is assumed to be a map and the inner one is used.
            if (!ObjectUtils.isEmpty(result)) {
                billInfo = (Map<String, Object>) ((Map<String, Object>) result).get(KEY_RESULT);
            }
            Map<String, Object> srcData = new LinkedHashMap<>(16);
            for (DynamicObject field : metaData) {
                String prop_name = field.getString("prop_name");
                Object requiresValue = requires.get(prop_name);
                if (null == requiresValue) {
                    continue;
                }
                String fieldRemark = D.s(field.getString("prop_remark"));
                // Without a remark the field cannot be found in the response, so this fails with a
                // four-step troubleshooting message instead of silently producing null.
                if (fieldRemark == null) {
                    throw new IscBizException(String.format(ResManager.loadKDString("星空实体对象中属性编码为：[%s]的字段,属性备注为空。问题排查思路：",
                            "QueryCloudData_7",
                            "isc-iscb-connector-other"), prop_name) + "\n"
                            + String.format(ResManager.loadKDString("1、请确认该字段是否是自己添加的字段，则需要手动维护备注属性。",
                            "QueryCloudData_8",
                            "isc-iscb-connector-other") + "\n"
                            + String.format(ResManager.loadKDString("2、请重新同步该集成对象，确认属性编码[%s]的备注属性是否有值。",
                            "QueryCloudData_9",
                            "isc-iscb-connector-other"), prop_name) + "\n"
                            + String.format(ResManager.loadKDString("3、请确认是否存在多个星空数据源有相同编码的集成对象，则都需要维护该字段属性。",
                            "QueryCloudData_10",
                            "isc-iscb-connector-other") + "\n"
                            + String.format(ResManager.loadKDString("4、请确定星空WEBAPI元数据查询接口获取的元数据信息中该字段属性的PropertyName是否有值，有值请与集成开发同事联系确认，没有值则需要星空开发同事确认。",
                            "QueryCloudData_11",
                            "isc-iscb-connector-other")))));
                }
                String fieldType = field.getString("data_type");
                String fieldSchema = field.getString("data_schema");

                Object billValue = billInfo.get(fieldRemark);
                srcData.put(D.s(prop_name), format(ctx, billValue, requiresValue, fieldType, fieldSchema));
            }
            // The first metadata row is taken as the primary key: $id holds its response value and
            // $pk holds its property name.
            DynamicObject dynamicObject = metaData.get(0);
            Object pkId = dynamicObject.get("prop_remark");
            srcData.put("$id", billInfo.get(pkId));
            srcData.put("$pk", dynamicObject.get("prop_name"));
            return srcData;
        }
        return new HashMap<>(1);
    }


    /**
     * Empty values as judged by ObjectUtils.isEmpty are returned untouched, so nested lookups
     * never run for them. Multi-language strings, entries, references and all other types each
     * take their own branch.
     */
    public static Object format(K3SkyWebApiContext ctx, Object billValue, Object requiresValue, Object fieldType, Object fieldSchema) {
        if (ObjectUtils.isEmpty(billValue)) {
            return billValue;
        }
        if ("ml_string_k3c".equals(fieldType)) {
            return formatMultiLang(billValue, requiresValue);
        } else if ("ENTRIES".equals(fieldType) || "SubHeadEntity".equals(fieldType)) {
            return formatEntityAndSubHeadEntity(ctx, billValue, requiresValue, fieldSchema);
        } else if ("REF".equals(fieldType)) {
            return getREF(ctx, billValue, requiresValue, fieldSchema);
        } else {
            return formatOtherType(ctx, billValue, requiresValue, fieldSchema);
        }
    }

    /**
     * A map value under any other type is treated like a reference, so nested data is not returned
     * raw.
     */
    private static Object formatOtherType(K3SkyWebApiContext ctx, Object billValue, Object requiresValue, Object fieldSchema) {
        if (billValue instanceof Map) {
            return getREF(ctx, billValue, requiresValue, fieldSchema);
        } else {
            return billValue;
        }
    }

    /**
     * If requires holds a map of sub-fields for this entry, each row is expanded into a record;
     * otherwise only the id is kept through getIdFromBill.
     */
    private static Object formatEntityAndSubHeadEntity(K3SkyWebApiContext ctx, Object billValue, Object requiresValue, Object fieldSchema) {
        if (requiresValue instanceof Map) {
            return format(ctx, billValue, requiresValue, fieldSchema);
        }
        return getIdFromBill(billValue);
    }

    /**
     * Same choice as for entries: a nested requires map expands the reference, and anything else
     * reduces it to its id.
     */
    private static Object getREF(K3SkyWebApiContext ctx, Object billValue, Object requiresValue, Object fieldSchema) {
        if (requiresValue instanceof Map) {
            return formatREF(ctx, billValue, requiresValue, fieldSchema);
        }
        return getIdFromBill(billValue);
    }

    /**
     * Only a single referenced map can be expanded, using the metadata of the object numbered
     * fieldSchema; lists and scalars are rejected with an error.
     */
    private static Object formatREF(K3SkyWebApiContext ctx, Object billValue, Object requiresValue, Object fieldSchema) {
        if (billValue instanceof Map) {
            return QueryCloudData.getSrcData(ctx, (Map) billValue, QueryCloudData.getEntryMeta(ctx, fieldSchema), (Map<String, Object>) requiresValue);

        } else if (billValue instanceof List) {
            throw new IscBizException(ResManager.loadKDString("基础资料暂不支持一对多关系赋值",
                    "QueryCloudData_12",
                    "isc-iscb-connector-other"));
        } else {
            throw new IscBizException(String.format(ResManager.loadKDString("基础资料赋值对象非map结构，数据为：%s", "QueryCloudData_13", "isc-iscb-connector-other"), billValue));
        }
    }

    /**
     * A map gives its "Id". For a list only the first element decides: if it has a "Key" entry the
     * list is read as language/value pairs and converted to a language map; otherwise that
     * element's "Id" is returned and later elements are ignored. Scalars pass through.
     */
    public static Object getIdFromBill(Object billValue) {
        if (billValue instanceof Map) {
            Map<String, Object> billMap = (Map<String, Object>) billValue;
            return billMap.get("Id");
        } else if (billValue instanceof List) {
            List<Map<String, Object>> billList = (List<Map<String, Object>>) billValue;
            Map<String, Object> billMap = billList.get(0);
            if (billMap.containsKey("Key")) {
                return formatMultiLang(billList);
            }
            return billMap.get("Id");
        } else {
            return billValue;
        }
    }

    /**
     * Converts the Key/Value list into a language map, then narrows it to the languages named in
     * requires when requires is a map.
     */
    private static Object formatMultiLang(Object billValue, Object requiresValue) {
        Map<String, Object> multiLangMap = formatMultiLang((List<Map<String, Object>>) billValue);
        if (requiresValue instanceof Map) {
            return filterMultiLang((Map<String, Object>) requiresValue, multiLangMap);
        }
        return multiLangMap;
    }

    /**
     * Every requested key appears in the result, even when no value exists: requires
     * {"zh_CN":1,"en_US":1} with values {"zh_CN":"A"} gives {"zh_CN":"A","en_US":null}.
     */
    private static Map<String, Object> filterMultiLang(Map<String, Object> requiresValue, Map<String, Object> multiLangMap) {
        Map<String, Object> filterMultiLang = new HashMap<>(4);
        for (Map.Entry<String, Object> en : requiresValue.entrySet()) {
            String key = en.getKey();
            filterMultiLang.put(key, multiLangMap.get(key));
        }
        return filterMultiLang;
    }

    /**
     * Each entry's Key is turned by MultiLangStringUtil.getLang into zero or more language codes,
     * each mapped to the same Value; a later entry resolving to the same code overwrites the
     * earlier one.
     */
    private static Map<String, Object> formatMultiLang(List<Map<String, Object>> billValues) {
        Map<String, Object> map = new HashMap<>(3);
        for (Map<String, Object> m : billValues) {
            Object lcid = m.get("Key");
            Object value = m.get("Value");

            List<String> langs = MultiLangStringUtil.getLang(D.s(lcid));
            for (String lang : langs) {
                map.put(lang, value);
            }
        }
        return map;
    }

    /**
     * Always returns a list, so callers handle entry data uniformly. A map becomes one record, a
     * list becomes one record per row (the metadata is looked up again for each row), and a scalar
     * is wrapped as a one-element list.
     */
    private static Object format(K3SkyWebApiContext ctx, Object billProperty, Object requiresValue, Object fieldSchema) {
        if (billProperty instanceof Map) {

            Map<String, Object> billPropertys = (Map<String, Object>) billProperty;
            List<Object> items = new ArrayList<>(billPropertys.size());
            items.add(getSrcData(ctx, billPropertys, QueryCloudData.getEntryMeta(ctx, fieldSchema), (Map<String, Object>) requiresValue));
            return items;

        } else if (billProperty instanceof List) {

            List<Map<String, Object>> billPropertyList = (List<Map<String, Object>>) billProperty;
            List<Object> items = new ArrayList<>(billPropertyList.size());
            for (Map<String, Object> billInfo : billPropertyList) {
                items.add(getSrcData(ctx, billInfo, QueryCloudData.getEntryMeta(ctx, fieldSchema), (Map<String, Object>) requiresValue));
            }
            return items;
        }
        List<Object> items = new ArrayList<>(1);
        items.add(billProperty);
        return items;
    }

    /**
     * Calls the View operation with {"Id": id} and lets CheckResult validate the parsed response,
     * passing the entity and request JSON for error context. Any exception, including one raised
     * by the check, is rethrown wrapped in IscBizException.
     */
    public static Map<String, Object> getBillInfo(K3SkyWebApiContext ctx, Object id, String entity) {
        Map<String, Object> param = new HashMap<>(1);
        param.put("Id", id);
        try {
            String data = Json.toString(param, true);
            JSONObject object = JSON.parseObject(ctx.getApi().view(entity, data));
            CheckResult checkResult = new CheckResult(ctx, new Object[]{entity, data}, "View");
            return (Map<String, Object>) checkResult.check(object);
        } catch (Exception e) {
            throw new IscBizException(e);
        }
    }

    /**
     * Sends the entity and a {Ids, FieldKeys} map as positional arguments to the LoadBills stub,
     * and parses the reply as a JSON array of maps. No CheckResult runs here; each element's
     * result is checked later in readBillData.
     */
    public static List<Map<String, Object>> queryBillList(K3SkyWebApiContext ctx, String entity, List<Object> ids, String fieldKeys) {
        Map<String, Object> tempData = new HashMap<>(2);
        tempData.put("Ids", ids);
        tempData.put("FieldKeys", fieldKeys);
        List<Object> params = new ArrayList<>(2);
        params.add(entity);
        params.add(tempData);
        try {
            String jsonString = ctx.getApi().execute(LOAD_BILLS_API, params.toArray());
            return JSON.parseObject(jsonString, new TypeReference<List<Map<String, Object>>>() {
            });
        } catch (Exception e) {
            throw new IscBizException(e);
        }
    }

    /**
     * Loads one page of bills for the given ids and converts each one with the reader's metadata
     * and requires. When attachments are needed, they are fetched in one batch for all ids and
     * grouped by id string. Every record gets $keyMapping set to an empty map and, when
     * attachments were queried, a $file_list that is empty when the bill has none.
     */
    public static List<Map<String, Object>> getBillList(List<Object> ids, K3PaginationReader reader) {
        List<Map<String, Object>> tempData = queryBillList(reader.getCtx(), reader.getEntity(), ids, reader.getQueryFieldKeysStr());
        List<Map<String, Object>> tempResult = new ArrayList<>(tempData.size());
        Map<String, List<Map<String, Object>>> attachmentBuffer = new HashMap<>();
        if (reader.isNeedQueryAttachment()) {
            List<String> tempList = new ArrayList<>(ids.size());
            for (Object o : ids) {
                // Ids are quoted and comma-joined for the attachment query: ids 1001 and 1002
                // become "'1001','1002'".
                tempList.add('\'' + D.s(o) + '\'');
            }
            attachmentBuffer = k3cloudAttachmentUtil.queryBatchAttachmentMap(reader.getCtx(),
                    String.join(",", tempList), reader.getEntity());
        }

        Map<String, Object> src;
        for (Map<String, Object> map : tempData) {
            String id = D.s(map.get("Id"));
            src = readBillData(map, reader);
            if (reader.isNeedQueryAttachment()) {
                // remove rather than get, so each attachment group is handed out once and the
                // buffer shrinks as bills are processed.
                List<Map<String, Object>> list = attachmentBuffer.remove(id);
                src.put("$file_list", list != null ? list : Collections.<Map<String, Object>>emptyList());
            }
            src.put("$keyMapping", Collections.emptyMap());
            tempResult.add(src);
        }
        return tempResult;
    }

    /**
     * Each LoadBills element carries its single-bill response under "ViewResult"; it is validated
     * before getSrcData unwraps and maps it.
     */
    private static Map<String, Object> readBillData(Map<String, Object> map, K3PaginationReader reader) {
        Map<String, Object> viewResult = (Map<String, Object>) map.get("ViewResult");
        checkApiViewResult(viewResult);
        return QueryCloudData.getSrcData(reader.getCtx(), viewResult, reader.getEntityMeta(),
                reader.getRequires());
    }

    /**
     * Checks only apply when Result is a map. It fails when ResponseStatus is a map whose
     * IsSuccess is not true by D.x, or when the inner Result is missing; the error text is the
     * JSON of the whole Result map. A non-map Result passes without checks.
     */
    private static void checkApiViewResult(Map<String, Object> viewResult) {
        Object result = viewResult.get("Result");
        if (result instanceof Map) {
            Map<String, Object> resultMap = (Map<String, Object>) result;
            Object status = resultMap.get("ResponseStatus");
            if (status instanceof Map) {
                Map<String, Object> statusMap = (Map<String, Object>) status;
                if (!(D.x(statusMap.get("IsSuccess")))) {
                    throw new IscBizException(Json.toString(resultMap, true));
                }
            }
            Object innerResult = resultMap.get("Result");
            if (innerResult == null) {
                throw new IscBizException(Json.toString(resultMap, true));
            }
        }
    }



    /**
     * Builds the query request from the filter, the order string and the first element of the
     * entity's field key pair, then collects the first column of every matching row.
     */
    private static List<Object> getBillCode(K3SkyWebApiContext ctx, List<Map<String, Object>> filter, List<Map<String, String>> orderBy, String entity) {
        Object parseFilter = parseFilter(ctx, entity, filter);
        String parseOrderBy = parseOrderBy(orderBy);
        Pair<String, String> fieldKeyInfo = K3SkyWebApiAction.getFieldKeyInfo(ctx, entity);
        String fieldKey = fieldKeyInfo.getA();
        Map<String, Object> param = getParam(entity, parseFilter, parseOrderBy, fieldKey);
        List<Object> resultList = new ArrayList<>();
        getBillCodeList(ctx, param, resultList, 0);

        return resultList;
    }

    /**
     * Fetches pages of 2000 rows by mutating StartRow and Limit on the shared param map, and
     * recurses while a page comes back full. With 4500 matches, calls i=0, 1 and 2 return 2000,
     * 2000 and 500 rows and stop. With exactly 4000, a third call returns an empty page and stops.
     * Recursion depth grows with the number of pages.
     */
    private static void getBillCodeList(K3SkyWebApiContext ctx, Map<String, Object> param, List<Object> resultList, int i) {
        int limit = 2000;
        param.put("StartRow", i * limit);
        param.put("Limit", limit);
        List<List<Object>> ids = new ArrayList<>();
        try {
            String data = Json.toString(param, true);
            ids = ctx.getApi().executeBillQuery(data);
            CheckResult checkResult = new CheckResult(ctx, new Object[]{data}, "ExecuteBillQuery");
            ids = (List<List<Object>>) checkResult.check(ids);
        } catch (Exception e) {
            throw new IscBizException(e);
        }

        // Only the first column is kept; it is whatever field comes first in FieldKeys.
        for (List<Object> s : ids) {
            resultList.add(s.get(0));
        }
        if (ids.size() >= limit) {
            getBillCodeList(ctx, param, resultList, ++i);
        }
    }


    /**
     * A null or empty list returns null, which makes getParam leave out FilterString. Otherwise
     * the result is the StringBuilder itself, not a String.
     */
    public static Object parseFilter(K3SkyWebApiContext ctx, String entity, List<Map<String, Object>> filterList) {
        if (filterList == null || filterList.isEmpty()) {
            return null;
        }
        StringBuilder filterStr = new StringBuilder();
        Map<Object, List<Object>> entityMetaData = K3SkyWebApiAction.getEntityMetaData(ctx, entity);
        parseFilter(ctx, entityMetaData, filterStr, filterList, entity);
        return filterStr;
    }

    /**
     * Appends each condition as optional left bracket, column, space, operator and value, optional
     * right bracket. A condition's filter_link joins it to the next one; only the exact text "OR"
     * gives OR, and anything else, including null, gives AND. For example, FNumber STARTS_WITH "A"
     * (string) followed by FQty ">" "5" (integer) gives "FNumber like 'A%' AND FQty > 5".
     */
    public static void parseFilter(K3SkyWebApiContext ctx, Map<Object, List<Object>> entityMetaData, StringBuilder filterStr, List<Map<String, Object>> filterList, String entity) {
        int size = filterList.size();
        for (int i = 0; i < size; i++) {
            Map<String, Object> filterMap = filterList.get(i);

            Object filter_column = filterMap.get("filter_column");
            // filter_compare is required: a missing entry fails here on toString before any text
            // is appended.
            String filter_compare = filterMap.get("filter_compare").toString();
            Object filter_link = filterMap.get("filter_link");

            Object filter_left_bracket = filterMap.get("filter_left_bracket");
            Object filter_right_bracket = filterMap.get("filter_right_bracket");

            List<Object> fieldInfos = entityMetaData.get(filter_column);
            // Every filter column must exist in the entity metadata; the error names the
            // connection number, all of its data sources, the entity and the column.
            if (fieldInfos == null || fieldInfos.isEmpty()) {
                throw new IscBizException(String.format(
                        ResManager.loadKDString("编码为【%1$s】的星空连接配置存在以下数据源【%2$s】,在这些数据源下任意选择的全名为【%3$s】集成对象中找不到属性：【%4$s】。1、请确定该属性字段是否属于该集成对象。2、这些数据源下可能存在多个全名相同的集成对象（部分未同步成功），请在集成对象列表过滤该全名的集成对象，选中后重新同步",
                                "QueryCloudData_14",
                                "isc-iscb-connector-other"),
                        ctx.getConfig().get("number"),
                        getAllDataSourceName(getDataSource(ctx)),
                        entity,
                        filter_column));
            }
            // The first element of the field's metadata list is its data type, and it decides
            // conversion and quoting.
            Object filter_type = fieldInfos.get(0);
            if (filter_left_bracket != null) {
                filterStr.append(filter_left_bracket);
            }

            filterStr.append(filter_column).append(' ');
            Object filter_value_temp = filterMap.get("filter_value");
            String prefix = "$${";
            // A value written as "$${...}" inserts its inner text unquoted, because "long" is
            // passed as the type. For "$${FId}" (length 7), substring(3) leaves "FId}" and
            // substring(0, 3) leaves "FId", so the default comparison appends "= FId".
            boolean isExtend = D.s(filter_value_temp) != null
                    && D.s(filter_value_temp).startsWith(prefix) && D.s(filter_value_temp).endsWith("}");
            if (isExtend) {
                String filterValueTemp = D.s(filter_value_temp)
                        .substring(prefix.length())
                        .substring(0, D.s(filter_value_temp).length() - prefix.length() - 1);
                buildFilter(filterStr, filter_compare, filterValueTemp, "long");
            } else {
                // Ordinary values are converted by type first; for lists and parenthesised strings
                // the result is an already formatted "(...)" value.
                Object filter_value = getFilterByType(ctx, filter_value_temp, filter_type);
                buildFilter(filterStr, filter_compare, filter_value, D.s(filter_type));
            }

            if (filter_right_bracket != null) {
                filterStr.append(filter_right_bracket);
            }
            if (i != size - 1) {
                filterStr.append("OR".equals(filter_link) ? " OR " : " AND ");
            }
        }
    }

    /**
     * Maps comparison names to like or not like with '%' on the needed side. IS_NULL and
     * IS_NOT_NULL ignore the value. "in" and "not in" append the value as given, relying on
     * getFilterByType to have produced the parenthesised list. Any other name is used verbatim as
     * the operator.
     */
    private static void buildFilter(StringBuilder filter, String filter_compare, Object filter_value, String filter_type) {
        switch (filter_compare) {
            case "STARTS_WITH":
                setFilterParam(filter, "like", null, filter_value, '%', filter_type);
                break;
            case "CONTAINS":
                setFilterParam(filter, "like", '%', filter_value, '%', filter_type);
                break;
            case "NOT_STARTS_WITH":
                setFilterParam(filter, "not like", null, filter_value, '%', filter_type);
                break;
            case "NOT_ENDS_WITH":
                setFilterParam(filter, "not like", '%', filter_value, null, filter_type);
                break;
            case "IS_NULL":
                filter.append("is null");
                break;
            case "IS_NOT_NULL":
                filter.append("is not null");
                break;
            case "ENDS_WITH":
                setFilterParam(filter, "like", '%', filter_value, null, filter_type);
                break;
            case "<>":
                setFilterParam(filter, "<>", null, filter_value, null, filter_type);
                break;
            case "in":
                filter.append("in").append(' ').append(filter_value);
                break;
            case "not in":
                filter.append("not in").append(' ').append(filter_value);
                break;
            case "NOT_CONTAINS":
                setFilterParam(filter, "not like", '%', filter_value, '%', filter_type);
                break;
            default:
                setFilterParam(filter, filter_compare, null, filter_value, null, filter_type);
        }
    }

    /**
     * Values of these types are written without quotes; date and datetime values already arrive as
     * a {ts'...'} literal from getDateTime.
     */
    private static final Set<String> NO_QUOTATION_TYPE = new HashSet<>(
            Arrays.asList("datetime", "date", "long", "integer", "decimal"));

    /**
     * For unquoted types the wildcard prefix and suffix are dropped, so a like comparison on a
     * number carries no '%'.
     */
    private static void setFilterParam(StringBuilder filter, String qcp, Character prefix, Object filter_value,
                                       Character suffix, String filter_type) {
        if (NO_QUOTATION_TYPE.contains(filter_type)) {
            filter
                    .append(qcp).append(' ')
                    .append(filter_value);
        } else {
            setSingleQuoteByType(filter, filter_type, qcp, prefix, filter_value, suffix);
        }
    }

    /**
     * A REF value that reads as a long goes in unquoted, as an id; any other REF value, and every
     * remaining type, is quoted.
     */
    private static void setSingleQuoteByType(StringBuilder filter, String filter_type, String qcp, Character prefix, Object filter_value, Character suffix) {
        if ("REF".equals(filter_type)) {
            if (D.isLong(D.s(filter_value))) {
                filter
                        .append(qcp).append(' ')
                        .append(filter_value);
            } else {
                setSingleQuote(filter, qcp, prefix, filter_value, suffix);
            }
        } else {
            setSingleQuote(filter, qcp, prefix, filter_value, suffix);

        }
    }

    /**
     * With qcp "like", prefix '%', value "abc" and suffix '%' this writes "like '%abc%'". A null
     * value gives the text null inside the quotes, because StringBuilder.append writes a null
     * String as "null".
     */
    private static void setSingleQuote(StringBuilder filter, String qcp, Character prefix, Object filter_value, Character suffix) {
        filter.append(qcp).append(' ').append(SINGLE_QUOTE);
        if (null != prefix) {
            filter.append(prefix);
        }
        // quotes inside the value are doubled so the literal cannot be closed early
        filter.append(escapeQuote(filter_value));
        if (null != suffix) {
            filter.append(suffix);
        }
        filter.append(SINGLE_QUOTE);
    }

    /**
     * Keeps null as null and converts other values with toString before doubling each single
     * quote.
     */
    private static String escapeQuote(Object value) {
        return value == null ? null : value.toString().replace("'", "''");
    }

    /**
     * A null value stays null; a List becomes a quoted, parenthesised list; anything else is
     * handled as text.
     */
    public static Object getFilterByType(K3SkyWebApiContext ctx, Object filter_value, Object filter_type) {
        if (filter_value == null) {
            return null;
        }
        if (filter_value instanceof List) {
            return getFilterValueFromList((List) filter_value);
        }
        return valueIsString(ctx, filter_value, filter_type);
    }

    /**
     * Text already in parentheses is passed through with its double quotes turned into single
     * quotes, so ("a","b") becomes ('a','b'). Text in square brackets is parsed as a JSON array
     * and formatted like a list. Everything else is converted by field type.
     */
    private static Object valueIsString(K3SkyWebApiContext ctx, Object filter_value, Object filter_type) {
        String value = filter_value.toString();
        if (value.startsWith("(") && value.endsWith(")")) {
            return value.trim().replace('"', SINGLE_QUOTE);
        }
        if (value.startsWith("[") && value.endsWith("]")) {
            return getFilterValueFromList(JSON.parseObject(value, List.class));
        }
        return parseValueByType(ctx, filter_type, filter_value, value);
    }

    /**
     * Each supported type has its own conversion, and unknown types return the original object.
     * Any failure, including a null type (switching on a null string throws inside the try) or an
     * invalid boolean, is rethrown as IllegalArgumentException naming the value and the type.
     */
    private static Object parseValueByType(K3SkyWebApiContext ctx, Object filter_type, Object filter_value, String value) {
        String type = D.s(filter_type);
        try {
            switch (type) {
                case "string":
                    return value;
                case "ml_string_k3c":
                    return getMlString(filter_value, ctx);
                case "boolean":
                    return getFilterBooleanValue(value);
                case "date":
                case "datetime":
                    return getDateTime(value);
                case "long":
                    return D.l(value);
                case "integer":
                    return D.i(value);
                case "decimal":
                    return D.n(value);
                case "REF":
                    if (D.isLong(value)) {
                        return D.l(value);
                    }
                    return value;
                default:
                    return filter_value;
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(String.format(
                    ResManager.loadKDString("无法将值%1$s转换为%2$s类型。",
                            "QueryCloudData_15",
                            "isc-iscb-connector-other"),
                    filter_value,
                    filter_type),
                    e);
        }
    }

    /**
     * Picks the entry keyed by the connection config's "icid" value, either from a map or from
     * text that looks like a JSON object; other values are returned as they are.
     */
    private static Object getMlString(Object filter_value, K3SkyWebApiContext ctx) {
        Object icid = ctx.getConfig().get("icid");
        if (filter_value instanceof Map) {
            Map<String, Object> value = (Map<String, Object>) filter_value;
            return value.get(icid);
        }
        if (D.s(filter_value).startsWith("{") && D.s(filter_value).endsWith("}")) {
            Map<String, Object> value = (Map<String, Object>) JSON.parseObject(D.s(filter_value), Map.class);
            return value.get(icid);
        }
        return filter_value;
    }

    /**
     * Quotes every item and doubles any single quote inside it: [1, "a"] gives ('1','a'), and an
     * empty list gives (). The StringBuilder is returned without conversion to String.
     */
    private static Object getFilterValueFromList(List value) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append('(');
        for (int i = 0; i < value.size(); i++) {
            stringBuilder.append(SINGLE_QUOTE).append(escapeQuote(value.get(i))).append(SINGLE_QUOTE);
            if (i != value.size() - 1) {
                stringBuilder.append(',');
            }
        }

        return stringBuilder.append(')');

    }

    /**
     * Null, blank, "false" and "0" give 0, and "true" and "1" (case-insensitive, trimmed) give 1;
     * any other text is rejected.
     */
    private static Object getFilterBooleanValue(Object b) {
        if (null == b) {
            return 0;
        }
        String s = b.toString().trim();
        if (s.length() == 0) {
            return 0;
        }
        if ("false".equalsIgnoreCase(s) || "0".equalsIgnoreCase(s)) {
            return 0;
        }
        if ("true".equalsIgnoreCase(s) || "1".equalsIgnoreCase(s)) {
            return 1;
        }
        throw new IscBizException(
                String.format(ResManager.loadKDString("异常的布尔类型数据 '%s'。", "QueryCloudData_16", "isc-iscb-connector-other"), s));
    }


    /**
     * Formats the value converted by D.t as yyyy-MM-dd HH:mm:ss inside a {ts'...'} literal. A new
     * formatter is created on each call, so no instance is shared between threads.
     */
    private static String getDateTime(Object dateTime) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return "{ts\'" + df.format(D.t(dateTime)) + "\'}";
    }

    /**
     * FormId and FieldKeys are always set. FilterString is set only for a non-null filter.
     * OrderString is set for any non-null order string, and parseOrderBy returns "" rather than
     * null, so requests built by getBillCode always carry it.
     */
    public static Map<String, Object> getParam(String entity, Object parseFilter, String parseOrderBy, String fieldKey) {
        Map<String, Object> param = new HashMap<>(4);

        param.put("FormId", entity);
        param.put("FieldKeys", fieldKey);
        if (null != parseFilter) {
            param.put("FilterString", parseFilter);
        }
        if (null != parseOrderBy) {
            param.put("OrderString", parseOrderBy);
        }
        return param;
    }

    /**
     * Joins "field mode" pairs with commas and no trailing comma: FDate DESC then FId ASC gives
     * "FDate DESC,FId ASC". A null or empty list gives "".
     */
    public static String parseOrderBy(List<Map<String, String>> orderBy) {
        StringBuilder orderByStr = new StringBuilder();
        if (null != orderBy && orderBy.size() > 0) {
            for (int i = 0; i < orderBy.size(); i++) {
                Map<String, String> od = orderBy.get(i);
                String sort_field = od.get("sort_field");
                String sort_mode = od.get("sort_mode");
                if (i + 1 < orderBy.size()) {
                    orderByStr.append(sort_field).append(' ').append(sort_mode).append(',');
                } else {
                    orderByStr.append(sort_field).append(' ').append(sort_mode);
                }
            }
        }
        return orderByStr.toString();
    }

}
