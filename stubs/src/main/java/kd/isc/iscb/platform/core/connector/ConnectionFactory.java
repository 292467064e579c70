// Stand-in for the integration platform's connector interface, through which it loads connectors.
package kd.isc.iscb.platform.core.connector;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.PermissionMode;
import kd.isc.iscb.util.connector.Response;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.db.Table;
import kd.isc.iscb.util.io.AbstractInputStream;
import kd.isc.iscb.util.io.AbstractOutputStream;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.misc.Pair;

public interface ConnectionFactory {
    ConnectionWrapper create(DynamicObject cfg);

    void test(ConnectionWrapper cn);

    boolean clearCacheAfterSyn();

    Map<String, MetaType> getMetaList(ConnectionWrapper cn);

    boolean getEntityInfoWithParams();

    List<Map<String, Object>> getEntityInfo(ConnectionWrapper cn, String id);

    List<Map<String, Object>> getEntityInfoWithParams(ConnectionWrapper cn, String id, Map<String, Object> params);

    Map<String, Object> getEnumInfo(ConnectionWrapper cn, String id);

    Map<String, Object> getServiceInfo(ConnectionWrapper cn, String service_name);

    ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entity, Map<String, Object> requires, List<Map<String, Object>> filter_ext, List<Map<String, String>> orderbys);

    Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data, Map<String, List<String>> finds, List<String> actions, String proxy_user);

    Response doBizAction(ConnectionWrapper cn, String entity, Map<String, Object> data, Map<String, List<String>> finds, List<String> actions, Map<String, Object> targetActionParams, String proxy_user);

    Object callService(ConnectionWrapper cn, String service, Map<String, Object> params, String proxy_user);

    Response doDataAction(ConnectionWrapper cn, Map<String, Object> data, Table mainTable, Map<String, Pair<Table, String>> values_ext, Map<String, List<String>> finds, List<String> actions);

    Response callDataHandler(ConnectionWrapper cn, String targetDataHandler, Map<String, Object> data, Map<String, List<String>> finds, String proxy_user);

    void detachEvents(ConnectionWrapper cn, String isc_hub, EventBindingUtil.TriggerType triggerType, long trigger_id, String details);

    void attachEvents(ConnectionWrapper cn, String isc_hub, EventBindingUtil.TriggerType triggerType, long trigger_id, String name, String[] events, Map<String, Object> parsedFields);

    boolean hasMetaData(String fullname, String type, ConnectionWrapper cn);

    AbstractInputStream getAttachmentReader(ConnectionWrapper cn, Map<String, Object> model);

    AbstractOutputStream getAttachmentWriter(ConnectionWrapper cn, Map<String, Object> model);

    boolean supportsAttachment(ConnectionWrapper cn);

    void deploy(ConnectionWrapper cn, String ierpServerURL, String adminPassword, PermissionMode mode);

    void undeploy(ConnectionWrapper cn, String iscHub, String ierpServerURL, String adminPassword);

    boolean isAttachmentChanged(ConnectionWrapper cn, Map<String, Object> model, String md5_code);

    boolean supportsEvent();

    boolean supportsRemoteDeploy();

    void rePushEventData(ConnectionWrapper cn, List<Object> recIds);
}
