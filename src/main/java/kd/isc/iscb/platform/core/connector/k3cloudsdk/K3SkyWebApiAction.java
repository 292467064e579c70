/*
 * Writes integration records into a remote form system through its web API. doBizAction picks the
 * delete path or the save path, then finds the target record's primary key, first by the key
 * field's own value and otherwise by a filter on candidate-key fields. Depending on whether a
 * record was found and which actions are listed, it deletes the record, skips it with a reason, or
 * builds a save payload and runs the listed actions in order. The payload is built from field
 * metadata: typed setters fill a Model map, and the Save parameters, Creator and IsDeleteEntry are
 * wrapped around it. Submit, Audit and UnAudit first query the document status so a state already
 * reached is not applied again, and primary-key field names are kept in two static concurrent
 * caches keyed by account, connection and entity that can be cleared per connection.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.connector.k3cloud.K3CloudBizAction;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudSetter;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.attachment.K3SkyAttachmentUtil;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.setter.K3SkyDataTypeParser;
import kd.isc.iscb.platform.core.util.CollectionUtils;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.SaveDataType;
import kd.isc.iscb.util.connector.TableAction;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

/**
 * 星空单据操作类
 */
public class K3SkyWebApiAction {

    /**
     * FilterString
     */
    private static final String PARAM_FILTER_STRING = "FilterString";
    /**
     * FieldKeys
     */
    private static final String PARAM_FIELD_KEYS = "FieldKeys";
    /**
     * FormId
     */
    private static final String PARAM_FORM_ID = "FormId";

    /**
     * Written to only in doAction, when a remote operation call fails, just before the error is
     * rethrown.
     */
    private static final Log log = LogFactory.getLog(K3SkyWebApiAction.class);
    /**
     * 删除接口
     */
    private static final String DELETE = "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.Delete";
    /**
     * 保存接口
     */
    private static final String SAVE = "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.SAVE";
    /**
     * 反审核接口
     */
    private static final String UNAUDIT = "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.UnAudit";
    /**
     * 审核接口
     */
    private static final String AUDIT = "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.Audit";
    /**
     * 提交接口
     */
    private static final String SUBMIT = "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.Submit";

    /**
     * 操作
     *
     * @param ctx               chainContext
     * @param entity            entity
     * @param mapData           mapData
     * @param judgeFields       匹配字段
     * @param actions           actions
     * @param targetActionParams 保存参数
     * @param proxy_user         proxy_user
     * @return Response
     */
    public static Response doBizAction(K3SkyWebApiContext ctx, String entity, Map<String, Object> mapData, Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams, String proxy_user) {
        //处理Actions：空校验、_SAVE转为save
        List<String> actionList = adjustActions(entity, actions);
        //判断行为，执行删除和保存逻辑
        String firstAction = actionList.get(0);
        // "_DELETE" must match exactly, while "Delete" is matched ignoring case, so "delete" and
        // "DELETE" also take this branch. On the delete path any further entries in the action
        // list are ignored.
        if (firstAction.equals(TableAction._DELETE.name()) || (firstAction.equalsIgnoreCase("Delete"))) {
            // Looks up the record by key or candidate keys and deletes it, or returns NOP when
            // nothing matches.
            return deleteCloudAction(ctx, entity, mapData, judgeFields);
        }
        // Every other first action, such as save, _INSERT, _UPDATE or Submit, goes through lookup
        // followed by insert or update.
        return bizCloudAction(ctx, entity, mapData, judgeFields, actionList, targetActionParams);
    }

    /**
     * 处理Actions
     *
     * @param entity  entity
     * @param actions actions
     * @return List<String>
     */
    private static List<String> adjustActions(String entity, List<String> actions) {
        // A null or empty list is rejected here, so callers can read get(0) without a size check.
        if (CollectionUtils.isEmpty(actions)) {
            throw new IscBizException(String.format(ResManager.loadKDString("实体%s未指定操作。", "K3SkyWebApiAction_27", "isc-iscb-connector-other", new Object[0]), entity));
        }
        // Works on a copy, so renaming the first entry below leaves the caller's list unchanged.
        List<String> actionList = new ArrayList<>(actions);
        String firstAction = actionList.get(0);
        // Only the first entry is renamed, to the lowercase "save" that doActions matches while
        // ignoring case.
        if (firstAction.equals(TableAction._SAVE.name())) {
            actionList.set(0, "save");
        }
        return actionList;
    }

    /**
     * 插入或更新
     *
     * @param ctx               chainContext
     * @param entity            entity
     * @param mapData           mapData
     * @param judgeFields       匹配字段
     * @param actions           actions
     * @param targetActionParams 保存参数
     * @return Response
     */
    private static Response bizCloudAction(K3SkyWebApiContext ctx, String entity, Map<String, Object> mapData, Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams) {
        //查询主键
        String id = queryPrimaryKey(ctx, entity, judgeFields, mapData);
        // A null id means neither the key-field lookup nor the candidate-key lookup found a
        // record.
        if (null == id) {
            //更新
            if (actions.contains(TableAction._UPDATE.name())) {
                // "$reason" is written into the caller's data map so the caller can see why the
                // record was skipped. Any list containing _UPDATE returns NOP for a missing record
                // instead of inserting one.
                mapData.put("$reason", ResManager.loadKDString("待修改的数据在目标中不存在，故忽略。", "K3SkyWebApiAction_40", "isc-iscb-connector-other", new Object[0]));
                // NOP carries no id, so nothing downstream can rely on an id for this record.
                return new Response(null, SaveDataType.NOP, null);
            }
            //插入
            return insertCloudData(ctx, entity, mapData, judgeFields, actions, targetActionParams);
        }
        // The record already exists, so a list containing _INSERT skips it. Any other list, for
        // example one with just "save", updates the record instead.
        if (actions.contains(TableAction._INSERT.name())) {
            mapData.put("$reason", ResManager.loadKDString("待插入的数据在目标中已存在，故忽略。", "K3SkyWebApiAction_41", "isc-iscb-connector-other", new Object[0]));
            return new Response(null, SaveDataType.NOP, null);
        }
        // Passes on the id that was found, so the update payload targets the existing record.
        return updateCloudData(ctx, entity, mapData, id, judgeFields, actions, targetActionParams);
    }

    /**
     * 根据传入的action依次进行单据后续操作
     * @param ctx chainContext
     * @param actions actions
     * @param entity entity
     * @param mapData mapData
     * @param id id
     * @return Object
     */
    public static Object doActions(K3SkyWebApiContext ctx, List<String> actions, String entity, Map<String, Object> mapData, Object id) {
        // Index i is needed rather than a for-each loop, because _INSERT and _UPDATE count as save
        // only at position 0.
        for (int i = 0; i < actions.size(); i++) {
            String action = actions.get(i);
            // Actions run in list order, and each one's returned id feeds the next. Save must
            // therefore come before Submit, Audit or UnAudit on an insert, because the id starts
            // as null and those actions reject a null id. Attachments are bound only after save,
            // using the id the save returned. A first "_INSERT" or "_UPDATE" saves like "save".
            if (action.equalsIgnoreCase("save") || (i == 0 && (action.equals(TableAction._INSERT.name()) || action.equals(TableAction._UPDATE.name())))) {
                // On update the id passed in is replaced by the id the save response returns, and
                // that returned id is what later actions use.
                id = doSaveData(ctx, entity, mapData);
                // Runs after every save, including a first _INSERT or _UPDATE, and uses the id the
                // save just returned.
                K3SkyAttachmentUtil.bindAttachment(ctx, entity, id, mapData);
            } else if (action.equalsIgnoreCase("Submit")) {
                id = doSubmit(ctx, entity, id);
            } else if (action.equalsIgnoreCase("Audit")) {
                id = doAudit(ctx, entity, id);
            } else if (action.equalsIgnoreCase("UnAudit")) {
                id = doUnaudit(ctx, entity, id);
            } else {
                // An example script is appended to the error text so the caller can run the
                // operation another way.
                String mes = K3CloudBizAction.getPushScriptExample();
                throw new UnsupportedOperationException(String.format(ResManager.loadKDString("暂不支持调用星空单据的操作：【%s】,可通过服务流程使用脚本的方式调用该操作。\n", "K3SkyWebApiAction_28", "isc-iscb-connector-other", new Object[0]), action) + mes);
            }
        }
        // Returns the id left by the last action. adjustActions keeps the list non-empty on the
        // doBizAction path, so the loop always runs at least once there.
        return id;
    }

    /**
     * 反审核
     */
    private static Object doUnaudit(K3SkyWebApiContext ctx, String entity, Object id) {
        // The status query throws when id is null, so a missing save fails here before any UnAudit
        // request is sent.
        String state = checkRepeatOperation(ctx, entity, id);
        // Only status D skips the call, in either letter case. A null status still sends UnAudit.
        if (null == state || !state.equalsIgnoreCase("D")) {
            // The id returned by the operation's response replaces the input id.
            id = doAction(ctx, entity, id, UNAUDIT);
        }
        return id;
    }

    /**
     * 审核
     */
    private static Object doAudit(K3SkyWebApiContext ctx, String entity, Object id) {
        // Same status check as UnAudit, but status C is the one that marks the step as already
        // done.
        String state = checkRepeatOperation(ctx, entity, id);
        // With status C the id is returned unchanged and no request is sent.
        if (null == state || !state.equalsIgnoreCase("C")) {
            id = doAction(ctx, entity, id, AUDIT);
        }
        return id;
    }

    /**
     * 提交
     */
    private static Object doSubmit(K3SkyWebApiContext ctx, String entity, Object id) {
        String state = checkRepeatOperation(ctx, entity, id);
        // Both B and C skip the Submit call, so a document that is already audited is not
        // submitted again.
        if (null == state || !(state.equalsIgnoreCase("B") || state.equalsIgnoreCase("C"))) {
            // Otherwise Submit is sent, and the id read from its response is handed back to the
            // caller.
            id = doAction(ctx, entity, id, SUBMIT);
        }
        return id;
    }

    /**
     * 保存
     */
    private static Object doSaveData(K3SkyWebApiContext ctx, String entity, Map<String, Object> params) {
        // Stays unassigned until the response is parsed, so any failure leaves through the catch
        // below.
        Object id;
        try {
            // The whole payload map, including Creator, IsDeleteEntry and Model, is sent as one
            // JSON string.
            String data = Json.toString(params, true);
            // The save response is parsed with fastjson here, while doAction parses its responses
            // with Script.parseJson.
            JSONObject object = JSON.parseObject(ctx.getApi().save(entity, data));
            // The entity and the request JSON are handed to CheckResult together with the SAVE
            // operation name as context for the check.
            Map<String, Object> updateResponse = (Map<String, Object>) new CheckResult(ctx, new Object[]{entity, data}, SAVE).check(object);
            // The new or existing record id is read from the "Id" entry of the response's "Result"
            // map. A missing "Result" fails here and is wrapped by the catch.
            id = ((Map<String, Object>) updateResponse.get("Result")).get("Id");
        } catch (Exception e) {
            // Every failure, including cast and null errors from reading the response, surfaces as
            // IscBizException.
            throw new IscBizException(e);
        }
        return id;
    }

    /**
     * 执行操作
     *
     * @param id              id
     * @param ctx             ctx
     * @param entity          entity
     * @param actionOperation actionOperation
     * @return Object
     */
    public static Object doAction(K3SkyWebApiContext ctx, String entity, Object id, String actionOperation) {
        // A null id is rejected before any remote call. The message asks the user to confirm the
        // record was synced to the target system.
        if (null == id) {
            throw new IscBizException(String.format(ResManager.loadKDString("单据：%1$sid = %2$s,请根据候选键确认该单据是否已同步到星空系统", "K3SkyWebApiAction_29", "isc-iscb-connector-other", new Object[0]), entity, id));
        }
        // Holds one entry, so the map is sized for one.
        Map<String, Object> param = new HashMap<>(1);
        // "Ids" holds the single id as given, whatever its type.
        param.put("Ids", id);
        Map<String, Object> response;
        try {
            String data = Json.toString(param, true);
            // execute receives the operation name and an argument array of entity plus JSON,
            // matching what is passed to CheckResult below.
            Object res = Script.parseJson(ctx.getApi().execute(actionOperation, new Object[]{entity, data}));
            response = (Map<String, Object>) new CheckResult(ctx, new Object[]{entity, data}, actionOperation).check(res);
        } catch (Exception e) {
            // The entity and the operation are logged before the wrapped exception is thrown.
            log.warn("调用实体" + entity + "操作" + actionOperation + "出错", e);
            throw new IscBizException(e);
        }
        // This call sits outside the try, so errors from reading the response structure propagate
        // as they are, without being wrapped.
        return getResultId(response);
    }

    /**
     * 检查单据状态（已提交（B）、审核（C）、已反审核（D））是否可重复再操作
     *
     * @param id     id
     * @param entity entity
     * @return String
     */
    private static String checkRepeatOperation(K3SkyWebApiContext ctx, String entity, Object id) {
        // A null id here usually means no save ran first or the save response held no Id, and the
        // message lists both checks.
        if (id == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("检查单据：【%s】的单据状态时，单据id为空。问题排查：", "K3SkyWebApiAction_30", "isc-iscb-connector-other", new Object[0]), entity) + "\n" + ResManager.loadKDString("1、请确认集成方案->目标数据处理->操作列表中是否按照先后顺序先配置了【保存】操作。", "K3SkyWebApiAction_31", "isc-iscb-connector-other", new Object[0]) + "\n" + String.format(ResManager.loadKDString("2、请确认单据：【%s】的保存接口是否会默认返回单据Id信息。", "K3SkyWebApiAction_32", "isc-iscb-connector-other", new Object[0]), entity));
        }
        // Returns the key field name and type, from the cache or from metadata.
        Pair<String, String> fieldKeyInfo = getFieldKeyInfo(ctx, entity);
        String fieldKey = fieldKeyInfo.getA();

        // Three entries: form id, field keys and filter.
        Map<String, Object> param = new HashMap<>(3);
        param.put(PARAM_FORM_ID, entity);
        // Only the status field is requested, so each row holds one cell.
        param.put(PARAM_FIELD_KEYS, "FDocumentStatus");
        // For key field K of a numeric type and id 100 the filter becomes "K = 100". For id A1 it
        // becomes "K = 'A1'".
        param.put(PARAM_FILTER_STRING, fieldKey + " = " + buildFilterValue(fieldKeyInfo, id));
        List<List<Object>> result = new ArrayList<>();
        try {
            String data = Json.toString(param, true);
            List<List<Object>> response = ctx.getApi().executeBillQuery(data);

            // The query JSON is handed to CheckResult as context, and its result is cast to rows.
            result = (List) new CheckResult(ctx, new Object[]{data}, "ExecuteBillQuery").check(response);
            // No row means no document with this id exists, so the status cannot be read.
            if (result.isEmpty()) {
                throw new IscBizException(String.format(ResManager.loadKDString("根据参数：%1$s,调用星空【单据查询接口】,结果是：%2$s", "K3SkyWebApiAction_33", "isc-iscb-connector-other", new Object[0]), data, response));
            }

        } catch (Exception e) {
            // The IscBizException thrown just above is also caught here and wrapped a second time.
            throw new IscBizException(e);
        }
        // Returns the first row's first cell, the status value, after passing it through D.s.
        return D.s(result.get(0).get(0));
    }

    /**
     * 获取返回主键id
     *
     * @param result result
     * @return Object
     */
    public static Object getResultId(Map<String, Object> result) {
        // Follows the path Result.ResponseStatus.SuccessEntitys[0].Id. A missing level fails with
        // a cast or null error.
        Map<String, Object> re = (Map<String, Object>) result.get("Result");
        Map<String, Object> responseStatus = (Map<String, Object>) re.get("ResponseStatus");
        // Only the first success entity is read, so for a multi-id request only one id comes back.
        List<Object> successEntitys = (List<Object>) responseStatus.get("SuccessEntitys");
        // An empty SuccessEntitys list throws IndexOutOfBoundsException here.
        Map<String, Object> o = (Map<String, Object>) successEntitys.get(0);
        return o.get("Id");
    }

    /**
     * 更新数据
     *
     * @param ctx               ctx
     * @param entity            entity实体编号
     * @param id                id
     * @param dataMap           dataMap
     * @param judgeFields       judgeFields
     * @param actions           actions
     * @param targetActionParams targetActionParams
     * @return Response
     */
    public static Response updateCloudData(K3SkyWebApiContext ctx, String entity, Map<String, Object> dataMap, String id, Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams) {
        // Two elements: the entity and the payload.
        List<Object> params = new ArrayList<>(2);
        //更新数据
        Map<String, Object> updateData = getUpdateData(ctx, dataMap, entity, judgeFields, id, targetActionParams);
        params.add(entity);
        params.add(updateData);
        // Stores [entity, payload] in the caller's map under "$K3CloudBizData", so the sent
        // request is visible to whoever holds the map.
        dataMap.put("$K3CloudBizData", params);
        // The id returned by the actions is not used, because the update result reports the
        // looked-up id.
        doActions(ctx, actions, entity, updateData, id);
        // Reports UPDATE even when every later action was skipped because its status was already
        // reached.
        return new Response(id, SaveDataType.UPDATE, null);
    }

    /**
     * 获取更新数据
     *
     * @param ctx               K3SkyWebApiContext
     * @param mapData           mapData
     * @param entity            entity
     * @param judgeFields       judgeFields
     * @param id                id
     * @param targetActionParams targetActionParams
     * @return Map<String, Object>
     */
    private static Map<String, Object> getUpdateData(K3SkyWebApiContext ctx, Map<String, Object> mapData, String entity, Map<String, List<String>> judgeFields, String id, Map<String, Object> targetActionParams) {
        // The field-level Model map is built first and then wrapped with the Save parameters,
        // Creator and IsDeleteEntry.
        Map<String, Object> updateModelData = getModelData(ctx, mapData, entity, judgeFields, id, Boolean.FALSE);
        return getModelData(ctx, updateModelData, targetActionParams);
    }


    /**
     * 帮保存的实体字段添加相关信息
     *
     * @param ctx                K3SkyWebApiContext
     * @param modelData          modelData
     * @param targetActionParams targetActionParams
     * @return Map<String, Object>
     */
    private static Map<String, Object> getModelData(K3SkyWebApiContext ctx, Map<String, Object> modelData, Map<String, Object> targetActionParams) {
        // Insertion order is kept: copied Save parameters first, then Creator, IsDeleteEntry and
        // Model.
        Map<String, Object> data = new LinkedHashMap<>(12);
        // Only a Map under "Save" is copied to the top level, and any other value is ignored. Keys
        // written after the copy replace same-named Save entries.
        Object saveParams = targetActionParams.get("Save");
        if (saveParams instanceof Map) {
            data.putAll((Map<String, Object>) saveParams);
        }
        // 给 Creator 赋值
        data.put("Creator", getCreator(ctx));
        // Removed from the Model so the flag is sent only at the top level. The removed value is
        // passed through D.x.
        data.put("IsDeleteEntry", D.x(modelData.remove("IsDeleteEntry")));  //是否根据键值更新分录
        // The Model map is put here by reference, not copied.
        data.put("Model", modelData);
        return data;
    }

    /**
     * 插入数据
     *
     * @param ctx               K3SkyWebApiContext
     * @param mapData           mapData
     * @param entity            entity
     * @param judgeFields       judgeFields
     * @param targetActionParams targetActionParams
     * @return Response
     */
    public static Response insertCloudData(K3SkyWebApiContext ctx, String entity, Map<String, Object> mapData, Map<String, List<String>> judgeFields, List<String> actions, Map<String, Object> targetActionParams) {
        // Same [entity, payload] pair as in the update path.
        List<Object> params = new ArrayList<>(2);
        // 插入数据
        Map<String, Object> insertData = getInsertData(ctx, mapData, entity, judgeFields, targetActionParams);
        params.add(entity);
        params.add(insertData);
        // Exposes the sent request in the caller's map under "$K3CloudBizData".
        mapData.put("$K3CloudBizData", params);
        // Starts with a null id, so the first action must be a save for Submit, Audit or UnAudit
        // to have an id.
        Object id = doActions(ctx, actions, entity, insertData, null);
        // Unlike the update path, the reported id is the one the actions returned.
        return new Response(D.s(id), SaveDataType.INSERT, null);
    }

    /**
     * 获取插入数据
     *
     * @param ctx               K3SkyWebApiContext
     * @param mapData           mapData
     * @param entity            entity
     * @param judgeFields       judgeFields
     * @param targetActionParams targetActionParams
     * @return Map<String, Object>
     */
    private static Map<String, Object> getInsertData(K3SkyWebApiContext ctx, Map<String, Object> mapData, String entity, Map<String, List<String>> judgeFields, Map<String, Object> targetActionParams) {
        // Passes no id, so no key-field entry is added to the Model.
        Map<String, Object> insertModelData = getModelData(ctx, mapData, entity, judgeFields, null, Boolean.TRUE);
        return getModelData(ctx, insertModelData, targetActionParams);
    }

    /**
     * 获取Creator
     *
     * @return Creator
     */
    public static Object getCreator(K3SkyWebApiContext ctx) {
        // Looked up on the connection config found by the connection's primary key value.
        String property = "Creator";
        ConnectionConfig connectionConfig = ConnectionConfig.getConnectionConfig(D.l(ctx.getConfig().getPkValue()));
        Object creator = connectionConfig.getProperty(property);
        // Null means the value was not stored yet, so the remote user table is queried once.
        if (creator == null) {
            creator = getCreatorFromXK(ctx);
            // Stored on the connection config so later saves on this connection reuse it.
            connectionConfig.setProperty(property, creator);
        }
        return creator;
    }

    /**
     * 从星空获取Creator
     * @return Creator
     */
    private static Object getCreatorFromXK(K3SkyWebApiContext ctx) {
        //使用登录用户
        StringBuilder fname = new StringBuilder();
        // Filters by the configured login user, with each single quote doubled. For example a'b
        // becomes FName = 'a''b'.
        fname.append("FName = ").append('\'').append(escapeQuote(ctx.getConfig().get("user"))).append('\'');
        Map<String, Object> param = new HashMap<>(3);
        // The user form is queried for its user id field.
        param.put("FormId", "SEC_User");
        param.put("FieldKeys", "FUserID");
        // The builder itself is put into the map and serialized with the rest of the parameters.
        param.put("FilterString", fname);
        List<List<Object>> creatorResponse;
        try {
            creatorResponse = ctx.getApi().executeBillQuery(Json.toString(param, true));
        } catch (Exception e) {
            throw new IscBizException(e);
        }
        // Exactly one matching user is required. Both errors quote the filter text that was used.
        int size = creatorResponse.size();
        if (size > 1) {
            // More than one user has the configured name, so the creator would be ambiguous.
            throw new IscBizException(String.format(ResManager.loadKDString("根据【连接配置】中【金蝶AI星空】的【登录用户】:%1$s,找到(%2$s)条用户信息。", "K3SkyWebApiAction_34", "isc-iscb-connector-other", new Object[0]), fname, size));
        } else if (size < 1) {
            // No user matches, so the configured login user must be checked.
            throw new IscBizException(String.format(ResManager.loadKDString("请确认【连接配置】中【金蝶AI星空】的【登录用户】:%s,是否存在星空系统的用户表中。", "K3SkyWebApiAction_35", "isc-iscb-connector-other", new Object[0]), fname));
        }
        // The first cell of the single row is the user id used as Creator.
        return creatorResponse.get(0).get(0);
    }

    /**
     * 处理请求参数
     *
     * @param ctx        ctx
     * @param data       data
     * @param entity     entity
     * @param judgeFields judgeFields
     * @param id         id
     * @param isInsert   isInsert
     * @return Map<String, Object>
     */
    private static Map<String, Object> getModelData(K3SkyWebApiContext ctx, Map<String, Object> data, String entity, Map<String, List<String>> judgeFields, String id, Boolean isInsert) {
        // A fresh LinkedHashMap per call, so the key-field entry added first stays first.
        Map<String, Object> modelDataMap = new LinkedHashMap<>();
        //获取星空当前表单配置列表
        Map<Object, List<Object>> metaData = getEntityMetaData(ctx, entity);
        // Metadata is fetched on every call and goes into the overload that does the
        // field-by-field work.
        return getModelData(ctx, metaData, data, judgeFields, modelDataMap, id, isInsert);
    }

    /**
     * 更新model字段
     *
     * @param ctx         ctx
     * @param dataTypeMap dataTypeMap
     * @param data        data
     * @param judgeFields judgeFields
     * @param modelDataMap  modelDataMap
     * @param id          id
     * @param isInsert    isInsert
     * @return Map<String, Object>
     */
    public static Map<String, Object> getModelData(K3SkyWebApiContext ctx, Map<Object, List<Object>> dataTypeMap, Map<String, Object> data, Map<String, List<String>> judgeFields, Map<String, Object> modelDataMap, String id, Boolean isInsert) {
        //主键字段
        String fieldKey = getPrimaryKey(dataTypeMap);
        // On update the looked-up id is put under the key field before any other field.
        if (null != id) {
            modelDataMap.put(fieldKey, id);
        }
        // Read once and used by the insert rule below for every field.
        String pk = D.s(data.get("$pk"));
        //遍历出来的字段和值对象
        for (Map.Entry<String, Object> cloudDataMap : data.entrySet()) {
            String cloudDataKey = cloudDataMap.getKey();
            // With an id given, the incoming key-field value is skipped so it cannot overwrite the
            // looked-up id. "$action" is dropped in every case.
            if ((null != id && cloudDataKey.equals(fieldKey)) || "$action".equals(cloudDataKey)) {
                continue;
            }
            //以$或#开头的字段直接放入，其余字段按字段类型赋值
            if (cloudDataKey.startsWith("$") || cloudDataKey.startsWith("#")) {
                // Control keys are copied unchanged. For example "$pk" reaches the Model with its
                // value as it is.
                modelDataMap.put(cloudDataKey, cloudDataMap.getValue());
            } else {
                // The setter is chosen from this field's metadata, the whole data map and the
                // candidate keys.
                K3CloudSetter setter = K3SkyDataTypeParser.getSetter(ctx, data, dataTypeMap, judgeFields, cloudDataKey, isInsert);
                try {
                    // The setter writes the value into modelDataMap in whatever form the field
                    // type needs.
                    setter.setObjValue(modelDataMap, cloudDataMap);
                } catch (Exception e) {
                    // The field name, the value and the cause are wrapped into one error, keeping
                    // the original exception.
                    throw new IscBizException(String.format(ResManager.loadKDString("字段（%1$s）赋值（%2$s）出错，原因：%3$s", "K3SkyWebApiAction_36", "isc-iscb-connector-other", new Object[0]), cloudDataKey, cloudDataMap.getValue(), e.getMessage()), e);
                }
                // Applied after every setter call, because a setter may have written the key field
                // as a side effect.
                if (isInsert) {
                    // On insert, a null $pk value leads to the key field being removed, so no key
                    // is sent for a new record.
                    if (pk == null) {
                        // 新增且没有$pk时删除主键字段
                        modelDataMap.remove(fieldKey);
                    }
                }
            }
        }
        // Returns the same map passed in as modelDataMap, now filled.
        return modelDataMap;
    }

    //账套id+连接id+实体->主键字段key
    private static final Map<String, Map<String, Map<String, String>>> primaryKeyCacheMap = new ConcurrentHashMap<>();
    //账套id+连接id+实体->Pair<主键字段key,主键类型>
    private static final Map<String, Map<String, Map<String, Pair<String, String>>>> primaryKeyTypeCacheMap = new ConcurrentHashMap<>();

    /**
     * 清理字段key缓存
     */
    public static void cleanPrimaryKeyCache(String accountId, String configId) {
        // Clears both key caches for one connection of one account.
        doCleanPrimaryKeyCache(accountId, configId);
    }

    /**
     * 清理字段key缓存
     */
    public static void cleanPrimaryKeyCacheFromMq(String accountId, List<String> connectionIds) {
        // A null list is ignored, and each listed connection is cleared in turn.
        if (connectionIds != null) {
            for (String id : connectionIds) {
                // Other connections and other accounts keep their cached entries.
                doCleanPrimaryKeyCache(accountId, id);
            }
        }
    }

    /**
     * Removing the connection's entry makes the next lookup read metadata again. Account entries
     * are left in place even when empty.
     */
    private static void doCleanPrimaryKeyCache(String accountId, String configId) {
        Map<String, Map<String, String>> configMap = primaryKeyCacheMap.get(accountId);
        if (configMap != null) {
            // Drops the connection's key-name map.
            configMap.remove(configId);
        }
        Map<String, Map<String, Pair<String, String>>> configTypeMap = primaryKeyTypeCacheMap.get(accountId);
        if (configTypeMap != null) {
            // Drops the connection's key-name-and-type map.
            configTypeMap.remove(configId);
        }
    }

    private static String getAccountId() {
        // The account id of the current request is the first level of both caches.
        return RequestContext.get().getAccountId();
    }

    private static String getConfigId(K3SkyWebApiContext ctx) {
        // The connection config's primary key value is the second level.
        return D.s(ctx.getConfig().getPkValue());
    }

    /**
     * 字段key
     *
     * @param ctx ctx
     * @param entity entity
     * @return String
     */
    public static String getFieldKey(K3SkyWebApiContext ctx, String entity) {
        String accountId = getAccountId();
        String configId = getConfigId(ctx);
        // Nested maps are created on first use with computeIfAbsent, which runs atomically on
        // ConcurrentHashMap.
        Map<String, String> entityMap = primaryKeyCacheMap.computeIfAbsent(accountId, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(configId, k -> new ConcurrentHashMap<>());
        // A cache hit skips the metadata query entirely.
        String pk = entityMap.get(entity);
        if (pk == null) {
            // On a miss the key field is read from the entity's metadata and then cached.
            Map<Object, List<Object>> metaDataToMap = getEntityMetaData(ctx, entity);
            pk = getPrimaryKey(metaDataToMap);
            // Two threads that miss together both query metadata, and the later put wins.
            entityMap.put(entity, pk);
        }
        return pk;
    }

    /**
     * 字段key
     * value a key，b 类型
     *
     * @param ctx ctx
     * @param entity entity
     * @return Pair<String, String>
     */
    public static Pair<String, String> getFieldKeyInfo(K3SkyWebApiContext ctx, String entity) {
        String accountId = getAccountId();
        String configId = getConfigId(ctx);
        Map<String, Pair<String, String>> entityMap = primaryKeyTypeCacheMap.computeIfAbsent(accountId, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(configId, k -> new ConcurrentHashMap<>());
        Pair<String, String> pair = entityMap.get(entity);
        // A cached pair whose key name is null is not reused, so the lookup is retried.
        if (pair != null && pair.getA() != null) {
            return pair;
        }
        Map<Object, List<Object>> metaDataToMap = getEntityMetaData(ctx, entity);
        // Returns "pk" and "pk_type", or an empty map when no field is flagged as key.
        Map<String, Object> temp = getPrimaryKeyInfo(metaDataToMap);
        // A holds the key field name and B holds that field's data_type value.
        pair = new Pair<>(D.s(temp.get("pk")), D.s(temp.get("pk_type")));
        // Replaces any earlier pair for the entity.
        entityMap.put(entity, pair);
        return pair;
    }

    /**
     * 字段key
     *
     * @param ctx ctx
     * @param schema schema
     * @return String
     */
    public static String getPrimaryKeyBySchema(K3SkyWebApiContext ctx, String schema) {
        String accountId = getAccountId();
        String configId = getConfigId(ctx);
        // Uses the same per-connection map as getFieldKey, but keyed by schema name instead of
        // entity name.
        Map<String, String> entityMap = primaryKeyCacheMap.computeIfAbsent(accountId, k -> new ConcurrentHashMap<>())
                .computeIfAbsent(configId, k -> new ConcurrentHashMap<>());
        String pk = entityMap.get(schema);
        if (pk == null) {
            // Reads entry-level metadata for the schema instead of form metadata.
            Map<Object, List<Object>> entityEntryMetaDataToMap = getEntryMetaData(ctx, schema);
            pk = getPrimaryKey(entityEntryMetaDataToMap);
            entityMap.put(schema, pk);
        }
        return pk;
    }

    /**
     * 获取全名字
     *
     * @param ctx    ctx
     * @param schema schema
     * @return String
     */
    public static String getFullNameBySchema(K3SkyWebApiContext ctx, String schema) {
        // An empty schema is rejected, and the message shows the schema value.
        if (StringUtil.isEmpty(schema)) {
            throw new IscBizException(String.format(ResManager.loadKDString("分录的数据模型是：%s", "K3SkyWebApiAction_37", "isc-iscb-connector-other", new Object[0]), schema));
        }
        // The root entity of the entry metadata holds the dotted full name.
        DynamicObjectCollection entryMeta = QueryCloudData.getEntryMeta(ctx, schema);
        DynamicObject rootEntity = entryMeta.getRootEntity();
        String fullName = rootEntity.getString("full_name");
        // Splitting "A.B.C" on dots gives A, the first segment, as the result.
        String[] split = fullName.split("\\.");
        String entityFullName = null;
        // The length check guards against an empty split result.
        if (split.length > 0) {
            entityFullName = split[0];
        }
        return entityFullName;
    }

    /**
     * 根据实体编码获取原对象属性
     *
     * @param ctx    ctx
     * @param entity entity
     * @return Map<Object, List < Object>>
     */
    public static Map<Object, List<Object>> getEntityMetaData(K3SkyWebApiContext ctx, String entity) {
        // An empty entity is rejected before any metadata query is made.
        if (StringUtil.isEmpty(entity)) {
            throw new IscBizException(ResManager.loadKDString("单据的全名是空。", "K3SkyWebApiAction_22", "isc-iscb-connector-other", new Object[0]));
        }
        // The rows are turned into the field map by getDataType.
        DynamicObjectCollection metaData = QueryCloudData.getEntityMeta(ctx, entity);
        return getDataType(metaData);
    }

    /**
     * 根据分录数据模型获取原对象属性
     *
     * @param ctx    ctx
     * @param schema schema
     * @return Map<Object, List < Object>>
     */
    public static Map<Object, List<Object>> getEntryMetaData(K3SkyWebApiContext ctx, Object schema) {
        // ObjectUtils.isEmpty is used because the schema arrives as an Object.
        if (ObjectUtils.isEmpty(schema)) {
            throw new IscBizException(String.format(ResManager.loadKDString("分录的数据模型是：%s", "K3SkyWebApiAction_37", "isc-iscb-connector-other", new Object[0]), schema));
        }
        //分录字段key
        DynamicObjectCollection metaData = QueryCloudData.getEntryMeta(ctx, schema);
        // Same conversion as for form metadata.
        return getDataType(metaData);
    }

    /**
     * getDataType
     *
     * @param metaData metaData
     * @return dataTypeMap
     */
    private static Map<Object, List<Object>> getDataType(DynamicObjectCollection metaData) {
        // Sized to the number of metadata rows.
        Map<Object, List<Object>> entryDataTypeMap = new HashMap<>(metaData.size());
        for (DynamicObject field : metaData) {
            List<Object> entryDataTypeList = new ArrayList<>(3);
            // The property name becomes the map key, so a repeated name keeps only its last row.
            String prop_name = field.getString("prop_name");
            //字段类型
            String data_type = field.getString("data_type");
            //分录字段类型
            String data_schema = field.getString("data_schema");
            //是否为主键
            Boolean is_primary_key = field.getBoolean("is_primary_key");
            // List positions are fixed: 0 is data_type, 1 is data_schema and 2 is is_primary_key.
            // Readers index into these positions.
            entryDataTypeMap.put(prop_name, entryDataTypeList);
            entryDataTypeList.add(data_type);
            entryDataTypeList.add(data_schema);
            entryDataTypeList.add(is_primary_key);
        }
        return entryDataTypeMap;
    }

    /**
     * 根据当前单据配置属性获取主键
     *
     * @param dataTypeMap 星空返回当前单据字段元数据
     * @return String
     */
    public static String getPrimaryKey(Map<Object, List<Object>> dataTypeMap) {
        // HashMap iteration has no fixed order, so if several fields were flagged as key, which
        // one is returned is not set by row order.
        for (Map.Entry<Object, List<Object>> m : dataTypeMap.entrySet()) {
            // Index 2 holds the primary-key flag added by getDataType.
            Boolean isPrimaryKey = (Boolean) m.getValue().get(2);
            // Returns the name of the first flagged field the iteration reaches.
            if (isPrimaryKey) {
                return m.getKey().toString();
            }
        }
        // No key field in the metadata gives null.
        return null;
    }

    /**
     * 根据当前单据配置属性获取主键
     *
     * @param dataTypeMap 星空返回当前单据字段元数据
     * @return Map<String, Object>
     */
    private static Map<String, Object> getPrimaryKeyInfo(Map<Object, List<Object>> dataTypeMap) {
        // Filled with two entries only when a key field exists.
        Map<String, Object> map = new HashMap<>(2);
        for (Map.Entry<Object, List<Object>> m : dataTypeMap.entrySet()) {
            Boolean isPrimaryKey = (Boolean) m.getValue().get(2);
            if (isPrimaryKey) {
                map.put("pk", m.getKey().toString());
                // Index 0 is the field's data_type, which buildFilterValue compares with "string".
                map.put("pk_type", D.s(m.getValue().get(0)));
                return map;
            }
        }
        // With no key field the map stays empty.
        return map;
    }

    /**
     * 删除数据
     *
     * @param ctx         ctx
     * @param entity      entity
     * @param mapData     mapData
     * @param judgeFields judgeFields
     * @return Response
     */
    private static Response deleteCloudAction(K3SkyWebApiContext ctx, String entity, Map<String, Object> mapData, Map<String, List<String>> judgeFields) {
        //查询主键
        String id = queryPrimaryKey(ctx, entity, judgeFields, mapData);
        // No matching record is not an error, and the delete is skipped with a reason.
        if (null == id) {
            mapData.put("$reason", ResManager.loadKDString("待删除的数据在目标中不存在，故忽略。", "K3SkyWebApiAction_42", "isc-iscb-connector-other", new Object[0]));
            // id is null here.
            return new Response(id, SaveDataType.NOP, null);
        }
        //删除
        doAction(ctx, entity, id, DELETE);
        // Reports the looked-up id, and the id from the delete response is not used.
        return new Response(id, SaveDataType.DELETE, null);
    }

    /**
     * 根据候选字段查询主键id
     *
     * @param ctx         ctx
     * @param entity      实体
     * @param judgeFields 候选字段
     * @param mapData     数据
     * @return String
     */
    private static String queryPrimaryKey(K3SkyWebApiContext ctx, String entity, Map<String, List<String>> judgeFields, Map<String, Object> mapData) {
        // The key field's name and type control how the filter value is quoted.
        Pair<String, String> fieldKeyInfo = getFieldKeyInfo(ctx, entity);
        String fieldKey = fieldKeyInfo.getA();
        // The caller's data may carry the target key value directly.
        Object fieldValue = mapData.get(fieldKey);
        //存在主键id
        if (!ObjectUtils.isEmpty(fieldValue)) {
            //根据主键和主键类型组装请求参数
            Map<String, Object> paramsById = getParamsById(fieldKeyInfo, entity, fieldKey, fieldValue, judgeFields);
            //获取到请求参数
            List<List<Object>> objects = getObjects(ctx, paramsById);
            //查询返回id
            String id = getPrimaryKeyFromResponse(judgeFields, objects, entity, paramsById);
            // When the direct lookup finds nothing, the candidate-key filter below is tried.
            if (null != id) {
                return id;
            }
        }
        //获取参数
        Map<String, Object> params = getParams(ctx, entity, judgeFields, mapData, fieldKey);
        // Runs the candidate-key query, and its rows go through the same count check.
        List<List<Object>> objects = getObjects(ctx, params);
        //查询返回id
        return getPrimaryKeyFromResponse(judgeFields, objects, entity, params);
    }

    private static Object buildFilterValue(Pair<String, String> info, Object fieldValue) {
        // Keys of type "string", and values that are no number, are quoted. For example, id 100 of
        // a numeric key stays 100, while "A1" becomes 'A1'.
        if ("string".equals(info.getB()) || !(fieldValue instanceof Number || D.isLong(fieldValue.toString()))) {
            // Quotes are doubled before the value is wrapped, so a'b becomes 'a''b'.
            return "'" + escapeQuote(fieldValue) + "'";
        } else {
            // Numbers are placed in the filter without quotes.
            return fieldValue;
        }
    }

    /**
     * 转义过滤条件值中的单引号
     */
    private static String escapeQuote(Object value) {
        // Null stays null, and every single quote in the text is doubled.
        return value == null ? null : value.toString().replace("'", "''");
    }

    /**
     * 组装请求参数
     *
     * @param fieldKeyInfo 主键字段
     * @param fieldKey 主键字段
     * @param fieldValue 主键字段值
     * @param entity 实体
     * @param judgeFields 匹配字段
     * @return Map<String, Object>
     */
    private static Map<String, Object> getParamsById(Pair<String, String> fieldKeyInfo, String entity, String fieldKey, Object fieldValue, Map<String, List<String>> judgeFields) {
        // Three entries: form id, field list and key filter.
        Map<String, Object> param = new HashMap<>(3);
        param.put(PARAM_FORM_ID, entity);
        // The key field is listed first when it is not a candidate, followed by every candidate
        // field.
        param.put(PARAM_FIELD_KEYS, getFieldKeys(entity, fieldKey, judgeFields));
        // Filters only on the key field, using the quoting rule of buildFilterValue.
        param.put(PARAM_FILTER_STRING, fieldKey + " = " + buildFilterValue(fieldKeyInfo, fieldValue));
        return param;
    }

    /**
     * 获取FieldKeys
     *
     * @param entity entity
     * @param fieldKey fieldKey
     * @param judgeFields judgeFields
     * @return stringBuilder 字符串
     */
    private static Object getFieldKeys(String entity, String fieldKey, Map<String, List<String>> judgeFields) {
        // The "$" entry holds the candidate-key field list.
        List<String> fields = judgeFields.get("$");
        // A missing "$" entry counts as no candidate key field.
        int size = fields == null ? 0 : fields.size();
        // At least one candidate field is required even when the lookup is by key.
        if (size < 1) {
            throw new IscBizException(String.format(ResManager.loadKDString("实体%s的候选键字段不存在。", "K3SkyWebApiAction_38", "isc-iscb-connector-other", new Object[0]), entity));
        }
        StringBuilder stringBuilder = new StringBuilder();
        // For key K and candidates [A, B] the result is "K,A,B". With candidates [K, A] it stays
        // "K,A".
        if (fieldKey != null && !fields.contains(fieldKey)) {
            stringBuilder.append(fieldKey).append(',');
        }
        for (int i = 0; i < size; i++) {
            String field = fields.get(i);
            stringBuilder.append(field);
            if (i < size - 1) {
                stringBuilder.append(',');
            }
        }
        // The builder itself is returned and stored in the parameters map.
        return stringBuilder;
    }

    /**
     * 获取查询响应结果
     *
     * @param ctx    ctx
     * @param params params
     * @return List<List < Object>>
     */
    private static List<List<Object>> getObjects(K3SkyWebApiContext ctx, Map<String, Object> params) {
        try {
            // Every query error, checked or not, is wrapped as IscBizException.
            return ctx.getApi().executeBillQuery(Json.toString(params, true));
        } catch (Exception e) {
            throw new IscBizException(e);
        }
    }

    /**
     * 查询返回id
     *
     * @param judgeFields judgeFields
     * @param objects     objects
     * @param entity      entity
     * @param params      params
     * @return String id
     */
    private static String getPrimaryKeyFromResponse(Map<String, List<String>> judgeFields, List<List<Object>> objects, String entity, Map<String, Object> params) {
        // The number of rows decides the outcome: none, one, or too many.
        int size = objects.size();
        if (size < 1) {
            // No row means no record, so the callers fall back or insert.
            return null;
        } else if (size == 1) {
            // One row is turned into an id by getPrimaryKeyFromList.
            return getPrimaryKeyFromList(objects, params);
        }
        // Several matches throw, and the message lists the candidate-key fields.
        throw new IscBizException(String.format(ResManager.loadKDString("实体 %1$s根据候选键%2$s查询到多条记录。", "K3SkyWebApiAction_39", "isc-iscb-connector-other", new Object[0]),
                entity, String.join(",", judgeFields.get("$"))));
    }

    /**
     * 拼装请求id查询解析
     *
     * @param objects    objects
     * @param params     params
     * @return String
     */
    private static String getPrimaryKeyFromList(List<List<Object>> objects, Map<String, Object> params) {
        // Uses the k3cloud package's CheckResult, not the same-named class used for the other
        // calls in this class.
        Object result = kd.isc.iscb.platform.core.connector.k3cloud.CheckResult.parseResult(objects, params);
        // A Map result is treated as an error reply, and the message shows the parameters and that
        // result.
        if (result instanceof Map) {
            String msg = String.format(ResManager.loadKDString("查询目标主键发生错误,参数：%1$s,返回结果：%2$s", "K3SkyWebApiAction_43", "isc-iscb-connector-other", new Object[0]), params, result);
            throw new IscBizException(msg);
        }
        // Any other result is the id, passed through D.s.
        return D.s(result);
    }

    /**
     * 组装请求参数
     *
     * @param ctx         K3SkyWebApiContext
     * @param entity      entity
     * @param judgeFields judgeFields
     * @param data        data
     * @param fieldKey    fieldKey
     * @return Map<String, Object>
     */
    public static Map<String, Object> getParams(K3SkyWebApiContext ctx, String entity, Map<String, List<String>> judgeFields, Map<String, Object> data, String fieldKey) {
        // The filter is built from the candidate-key values in the data.
        Object filter = getFilter(ctx, data, entity, judgeFields);
        Map<String, Object> param = new HashMap<>(3);
        param.put(PARAM_FORM_ID, entity); //实体编号
        // Only the key field is requested, so each row carries just the key.
        param.put(PARAM_FIELD_KEYS, fieldKey);
        param.put(PARAM_FILTER_STRING, filter);
        return param;
    }

    /**
     * 获取过滤值
     *
     * @param ctx         K3SkyWebApiContext
     * @param data        data
     * @param entity      entity
     * @param judgeFields judgeFields
     * @return Object
     */
    private static Object getFilter(K3SkyWebApiContext ctx, Map<String, Object> data, String entity, Map<String, List<String>> judgeFields) {
        // Without candidate-key fields there is nothing to filter on, so the lookup cannot run.
        List<String> fields = judgeFields.get("$");
        if (fields == null || fields.isEmpty()) {
            //候选字段不存在
            throw new IscBizException(String.format(ResManager.loadKDString("实体%s的候选键字段不存在。", "K3SkyWebApiAction_38", "isc-iscb-connector-other", new Object[0]), entity));
        }
        StringBuilder fieldParam = new StringBuilder();
        // For candidates [A, B] with values x and o'k the filter is A='x' AND B='o''k'.
        for (int i = 0; i < fields.size(); i++) {
            String field = fields.get(i);
            // A missing value goes through getFieldValue and escapeQuote as null, and
            // StringBuilder then appends the text null.
            Object fieldValue = data.get(field);
            // Every value is quoted whatever its type, unlike the key-field filter built by
            // buildFilterValue.
            fieldParam.append(field).append('=').append('\'').append(escapeQuote(getFieldValue(ctx, fieldValue)));
            fieldParam.append('\'');
            if (i < fields.size() - 1) {
                // Conditions are joined with AND, so all candidate fields must match.
                fieldParam.append(" AND ");
            }
        }
        // The builder is returned as is and placed in the parameters map.
        return fieldParam;
    }

    public static Object getFieldValue(K3SkyWebApiContext ctx, Object fieldValue) {
        // A non-empty Map value is replaced by its entry under the connection's "icid" setting. An
        // empty map, and every value that is not a Map, is returned unchanged.
        if (!ObjectUtils.isEmpty(fieldValue) && fieldValue instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) fieldValue;
            // The lookup key comes from the connection config, so different connections can read
            // different entries of the same map value.
            Object icid = ctx.getConfig().get("icid");
            return m.get(icid);
        }
        return fieldValue;
    }
}
