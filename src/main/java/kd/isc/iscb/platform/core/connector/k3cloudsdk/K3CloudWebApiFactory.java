/*
 * Implements the platform's connector contract for a remote ERP reached through its Web API SDK.
 * Operations that talk to the remote side build a K3SkyWebApiContext from the connection's
 * configuration DynamicObject and hand it to a helper for metadata, queries, business actions,
 * events or attachments. The context is then released, either with remove() in a finally block or
 * by try-with-resources. Query and business-action calls also put the entity and proxy user into
 * the context, and they pass failures through ConnectionWrapper.rewrite before rethrowing. Table
 * data actions, data handlers and service metadata are refused with UnsupportedOperationException,
 * while events, remote deploy and attachments report as supported.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import com.kingdee.bos.webapi.sdk.K3CloudApi;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.api.UserPermissionUtil;
import kd.isc.iscb.platform.core.connector.AttachUtil;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.attachment.K3SkyAttachmentInputStream;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.attachment.K3SkyAttachmentOutputStream;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.attachment.K3SkyAttachmentUtil;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.metadata.K3CloudEnumInfo;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.metadata.K3CloudMetaDataUtil;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.metadata.K3SkyEntityInfo;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.PermissionMode;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.AbstractInputStream;
import kd.isc.iscb.util.io.AbstractOutputStream;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

public final class K3CloudWebApiFactory implements ConnectionFactory {
    @Override
    public ConnectionWrapper create(DynamicObject cfg) {
        // The wrapper keeps this factory and the configuration, so later calls on it reach the
        // methods below with the same cfg.
        return new K3SkyConnectionWrapper(this, cfg);
    }

    @Override
    public void test(ConnectionWrapper cn) {
        // Checks connectivity with one real currency query; try-with-resources closes the context
        // whether the query returns or throws.
        try(K3SkyWebApiContext k3CloudWebApiContext = new K3SkyWebApiContext(cn.getConfig())) {
            K3CloudApi cloudApi = k3CloudWebApiContext.getApi();
            // The request asks the BD_Currency form for field FCODE, filtered on a single FNUMBER,
            // with TopRowCount, StartRow and Limit all "0".
            String data = "{\"FormId\":\"BD_Currency\",\"FieldKeys\":\"FCODE\",\"OrderString\":\"\",\"FilterString\":\" FNUMBER='PRE001' \",\"TopRowCount\":\"0\",\"StartRow\":\"0\",\"Limit\":\"0\"}";
            String returnInfo = cloudApi.executeBillQuery(data).toString();
            // A successful call returns either a row containing "[CNY]" or, when nothing matches,
            // exactly "[]". Any other text, for example an error payload, raises an error that
            // quotes both the request and the raw reply.
            if(!returnInfo.contains("[CNY]")&&!"[]".equals(returnInfo)) {
                throw new IscBizException(String.format(ResManager.loadKDString("使用配置信息调用星空企业版的币别查询接口发生错误,\n请求参数：%1$s,\n原始返回结果为：%2$s","K3CloudWebApiFactory_5","isc-iscb-connector-other",new Object[0]),data,returnInfo));
            }
        } catch (Exception e) {
            // Every failure, including the IscBizException raised just above, reaches the caller
            // as a KDBizException carrying the cascaded message chain.
            throw new KDBizException(StringUtil.getCascadeMessage(e));
        }
    }

    @Override
    public boolean clearCacheAfterSyn() {
        return true;
    }

    @Override
    public Map<String, MetaType> getMetaList(ConnectionWrapper cn) {
        K3SkyWebApiContext k3CloudWebApiContext = new K3SkyWebApiContext(cn.getConfig());
        try {
            return K3CloudMetaDataUtil.getMetaList(k3CloudWebApiContext);
        } finally {
            k3CloudWebApiContext.remove();
        }
    }

    @Override
    public boolean getEntityInfoWithParams() {
        return true;
    }

    @Override
    public List<Map<String, Object>> getEntityInfo(ConnectionWrapper cn, String id) {
        K3SkyWebApiContext k3CloudWebApiContext = new K3SkyWebApiContext(cn.getConfig());
        try {
            return K3SkyEntityInfo.getEntityInfo(k3CloudWebApiContext, id);
        } finally {
            k3CloudWebApiContext.remove();
        }
    }

    @Override
    public List<Map<String, Object>> getEntityInfoWithParams(ConnectionWrapper cn, String id, Map<String, Object> params) {
        // When isBatchSync is truthy, only the entity's own fields are returned. Otherwise related
        // entities are included as well. params must not be null, because it is read before any
        // check.
        if (D.x(params.get("isBatchSync"))) {
            return getEntityInfo(cn, id);
        }
        K3SkyWebApiContext k3CloudWebApiContext = new K3SkyWebApiContext(cn.getConfig());
        try {
            return K3SkyEntityInfo.getEntityInfoWithRelatedEntity(k3CloudWebApiContext, id);
        } finally {
            k3CloudWebApiContext.remove();
        }
    }

    @Override
    public Map<String, Object> getEnumInfo(ConnectionWrapper cn, String id) {
        K3SkyWebApiContext k3CloudWebApiContext = new K3SkyWebApiContext(cn.getConfig());
        try {
            return K3CloudEnumInfo.getEnumInfo(k3CloudWebApiContext, id);
        } finally {
            k3CloudWebApiContext.remove();
        }
    }

    @Override
    public Map<String, Object> getServiceInfo(ConnectionWrapper cn, String service_name) {
        throw new UnsupportedOperationException(ResManager.loadKDString("星空连接器不支持获取API元数据。", "K3CloudWebApiFactory_0", "isc-iscb-connector-other", new Object[0]));
    }

    @Override
    public ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> requires, List<Map<String, Object>> filter_ext, List<Map<String, String>> orderbys) {
        Map<String, Object> temp = new HashMap<>(1);
        temp.put("entity", entity);
        // The entity name goes into the context as its only extra parameter, alongside the
        // connection configuration.
        K3SkyWebApiContext ctx = new K3SkyWebApiContext(cn.getConfig(), temp);
        try {
            // Filter validation runs before the remote query, so a malformed in or not in value
            // fails without sending a request; ctx.remove still runs in the finally block.
            parseFilter(filter_ext);
            return QueryCloudData.get(ctx, entity, requires, filter_ext, orderbys);
        } catch (Exception e) {
            // rewrite is given the connection so it can adjust the exception, and the same
            // exception object is rethrown.
            ConnectionWrapper.rewrite(e, cn);
            throw e;
        } finally {
            ctx.remove();
        }
    }

    /**
     * Only checks conditions whose comparison is "in" or "not in" (case-insensitive) and whose
     * value is a String; list values and all other comparisons pass untouched. An invalid value
     * stops the whole query with an IscBizException.
     */
    private static void parseFilter(List<Map<String,Object>> filter_ext){
        for (Map<String,Object> map: filter_ext) {
            String filterCompare = D.s(map.get("filter_compare"));
            Object filterValue = map.get("filter_value");
            if (("in".equalsIgnoreCase(filterCompare) || "not in".equalsIgnoreCase(filterCompare)) && filterValue instanceof String) {
                String tempValue = D.s(filterValue);
                if (tempValue == null) {
                    continue;
                }
                // The value needs both a leading "[" and a trailing "]". "[123]" and "['abc','edf']"
                // pass, "123" and a half-bracketed value such as "[123" throw.
                if(!tempValue.startsWith("[")||!tempValue.endsWith("]")){
                    String msg = String.format(ResManager.loadKDString("源是星空企业版,过滤条件是in和not in的时候,过滤的值需要是以下格式[123]、[123,456]、['abc']、['abc','edf'],当前输入的值为%s。", "K3CloudWebApiFactory_7", "isc-iscb-connector-other", new Object[0]),filterValue);
                    throw new IscBizException(msg);
                }
            }
        }
    }

    @Override
    public Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data, Map<String, List<String>> finds, List<String> actions, String proxy_user) {
        try {
            // Delegates with an empty map of target action parameters; the overload below builds
            // the context and also rewrites failures.
            return doBizAction(cn, entity, data, finds, actions, Collections.emptyMap(), proxy_user);
        } catch (Exception e) {
            ConnectionWrapper.rewrite(e, cn);
            throw e;
        }
    }

    @Override
    public Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data, Map<String, List<String>> finds, List<String> actions, Map<String, Object> targetActionParams, String proxy_user){
        // The proxy user and entity travel in the context so the helper can act on behalf of that
        // user for that entity.
        Map<String, Object> tempParam = new HashMap<>(2);
        tempParam.put("proxy_user", proxy_user);
        tempParam.put("entity", entity);
        K3SkyWebApiContext ctx = new K3SkyWebApiContext(cn.getConfig(), tempParam);
        try {
            return K3SkyWebApiAction.doBizAction(ctx, entity, data, finds, actions, targetActionParams, proxy_user);
        } catch (Exception e) {
            ConnectionWrapper.rewrite(e, cn);
            throw e;
        } finally {
            ctx.remove();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object callService(ConnectionWrapper cn, String service, Map<String, Object> params, String proxy_user) {
        // Positional SDK parameters come from the "#data" list. Its absence means the script used
        // an http-style call, which this connection type rejects.
        List<Object> list = (List<Object>)params.get("#data");
        if (list == null) {
            throw new IscBizException(ResManager.loadKDString("请修改调用星空API的脚本，SDK方式的连接类型不支持http函数调用。","K3CloudWebApiFactory_6","isc-iscb-connector-other",new Object[0]));
        }
        Map<String, Object> tempParam = new HashMap<>(1);
        tempParam.put("proxy_user", proxy_user);
        String resultStr = "";
        try (K3SkyWebApiContext ctx = new K3SkyWebApiContext(cn.getConfig(), tempParam)){
            Object[] parameters = list.toArray();
            String action;
            // A dotted service name is used as a full action path minus its ".common.kdsvc"
            // suffix, so "A.B.common.kdsvc" becomes "A.B". A bare name such as "Save" becomes
            // "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.Save".
            if (service.contains(".")) {
                action = service.replace(".common.kdsvc", "");
            } else {
                action = "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService." + service;
            }
            IscK3CloudApi api = ctx.getApi();
            // The authentication check runs only when the caller sets "#needCheckAuthInfo" to a
            // truthy value, and it runs before the service call.
            if (D.x(params.get("#needCheckAuthInfo"))) {
                api.CheckAuthInfo();
            }
            // resultStr is declared outside the try so that, if JSON parsing fails, the error
            // message still shows the raw reply. It stays empty when the failure happens earlier.
            resultStr = api.execute(action, parameters);
            Object result = Script.parseJson(resultStr);
            // The parsed reply is returned under the single key "result".
            Map<String, Object> res = new HashMap<>(1);
            res.put("result", result);
            return res;
        } catch (Exception e) {
            // Any failure, from context creation through parsing, is wrapped with the service
            // name, the parameters and whatever reply text was received.
            throw new IscBizException(String.format(ResManager.loadKDString("调用k3cloud服务失败,service:%1$s; params:%2$s; result:%3$s","K3CloudWebApiFactory_8","isc-iscb-connector-other",new Object[0]), service, params, resultStr), e);
        }
    }

    @Override
    public Response doDataAction(ConnectionWrapper cn, Map<String, Object> data, Table mainTable, Map<String, Pair<Table, String>> values_ext, Map<String, List<String>> finds, List<String> actions) {
        throw new UnsupportedOperationException(ResManager.loadKDString("星空连接器不支持数据表查询。", "K3CloudWebApiFactory_1", "isc-iscb-connector-other", new Object[0]));
    }

    @Override
    public Response callDataHandler(ConnectionWrapper cn, String targetDataHandler, Map<String, Object> data, Map<String, List<String>> finds, String proxy_user) {
        throw new UnsupportedOperationException(ResManager.loadKDString("星空连接器不支持调用数据处理类。", "K3CloudWebApiFactory_2", "isc-iscb-connector-other", new Object[0]));
    }

    @Override
    public void detachEvents(ConnectionWrapper cn, String isc_hub, EventBindingUtil.TriggerType triggerType, long trigger_id, String details) {
        K3SkyWebApiContext ctx = new K3SkyWebApiContext(cn.getConfig());
        try {
            K3EventsSdkUtil.detachEvents(ctx, isc_hub, triggerType, trigger_id, details);
        } finally {
            ctx.remove();
        }
    }

    @Override
    public void attachEvents(ConnectionWrapper cn, String isc_hub, EventBindingUtil.TriggerType triggerType, long trigger_id, String name, String[] events, Map<String, Object> parsedFields) {
        K3SkyWebApiContext ctx = new K3SkyWebApiContext(cn.getConfig());
        try {
            //判断数据库连接配置是否部署
            DynamicObject config = cn.getConfig();
            // The record is re-read from isc_database_link by id, so the deploy state comes from
            // the stored row rather than from the configuration held by the wrapper.
            config = QueryServiceHelper.queryOne("isc_database_link", "deploy_state,number", new QFilter[]{new QFilter("id", "=", config.getLong("id"))});
            // Events attach only when deploy_state equals "Y" ignoring case; a null or any other
            // value throws an error naming the configuration's number.
            if (!"Y".equalsIgnoreCase(D.s(config.get("deploy_state")))) {
                String msg = String.format(ResManager.loadKDString("编码为【%s】的连接配置还未部署，请到连接配置列表进行部署操作。", "K3CloudWebApiFactory_9", "isc-iscb-connector-other", new Object[0]), config.getString("number"));
                throw new KDBizException(msg);
            }
            K3EventsSdkUtil.attachEvents(ctx, isc_hub, triggerType, trigger_id, name, events, parsedFields);
        } finally {
            ctx.remove();
        }
    }

    @Override
    public boolean hasMetaData(String fullname, String type, ConnectionWrapper cn) {
        // Enum valueOf throws IllegalArgumentException for a type name that is not a MetaType
        // constant. ENTITY and ENUM report metadata and every other type reports none.
        switch (MetaType.valueOf(type)) {
            case ENTITY:
                return true;
            case ENUM:
                return true;
            default:
                return false;
        }
    }

    @Override
    public AbstractInputStream getAttachmentReader(ConnectionWrapper cn, Map<String, Object> model) {
        K3SkyWebApiContext ctx = new K3SkyWebApiContext(cn.getConfig());
        try {
            return new K3SkyAttachmentInputStream(ctx, model);
        } finally {
            ctx.remove();
        }
    }

    @Override
    public AbstractOutputStream getAttachmentWriter(ConnectionWrapper cn, Map<String, Object> model) {
        K3SkyWebApiContext ctx = new K3SkyWebApiContext(cn.getConfig());
        try {
            // Writes are split into blocks whose size comes from AttachUtil.getBlockSize().
            return new K3SkyAttachmentOutputStream(ctx, model, AttachUtil.getBlockSize());
        } finally {
            ctx.remove();
        }
    }

    @Override
    public boolean supportsAttachment(ConnectionWrapper cn) {
        return true;
    }

    @Override
    public void deploy(ConnectionWrapper cn, String ierpServerURL, String adminPassword, PermissionMode mode) {
        DynamicObject cfg = cn.getConfig();
        // Permissions are assigned and the configuration updated before the context is built from
        // the same cfg object.
        UserPermissionUtil.assignPermAndUpdate(cfg);
        K3SkyWebApiContext ctx = new K3SkyWebApiContext(cfg);
        try {
            K3EventsSdkUtil.deploy(cn, ierpServerURL, adminPassword, ctx, mode);
        } finally {
            ctx.remove();
        }
    }

    @Override
    public void undeploy(ConnectionWrapper cn, String iscHub, String ierpServerURL, String adminPassword) {
        K3SkyWebApiContext ctx = new K3SkyWebApiContext(cn.getConfig());
        try {
            K3EventsSdkUtil.undeploy(cn, ierpServerURL, adminPassword, ctx);
        } finally {
            ctx.remove();
        }
    }

    @Override
    public boolean isAttachmentChanged(ConnectionWrapper cn, Map<String, Object> model, String md5_code) {
        K3SkyWebApiContext ctx = new K3SkyWebApiContext(cn.getConfig());
        try {
            // The helper compares the remote attachment described by model with the given
            // md5_code.
            return K3SkyAttachmentUtil.isAttachmentChanged(ctx, model, md5_code);
        } finally {
            ctx.remove();
        }
    }

    @Override
    public boolean supportsEvent() {
        return true;
    }

    @Override
    public boolean supportsRemoteDeploy() {
        return true;
    }

    @Override
    public void rePushEventData(ConnectionWrapper cn, List<Object> recIds) {
        K3SkyWebApiContext ctx = new K3SkyWebApiContext(cn.getConfig());
        try {
            // The record ids are handed unchanged to the event helper for re-pushing.
            K3EventsSdkUtil.rePushEventData(ctx, recIds);
        } finally {
            ctx.remove();
        }

    }
}
