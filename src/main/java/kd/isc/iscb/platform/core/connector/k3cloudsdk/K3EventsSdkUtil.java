/*
 * Sends deployment and event-binding commands to a K3 Cloud side through
 * K3SkyWebApiContext.invoke, each as a map holding a command name and its arguments. deploy and
 * undeploy first require the caller's app secret to match appsecret_new in the connection config.
 * They then build an access key from the proxy user's third-party login info plus an MD5 key of
 * the connection and tenant, encrypt it with that secret and send it. attachEvents, detachEvents
 * and rePushEventData need no secret and send their parameters directly; a failed call surfaces as
 * the exception invoke throws.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.OpenAppUtil;
import kd.isc.iscb.util.connector.EventBindingUtil;
import kd.isc.iscb.util.connector.PermissionMode;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Cipher;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.misc.StringUtil;

public class K3EventsSdkUtil {
	public static void deploy(ConnectionWrapper cn, String ierpServerURL, String appSecret, K3SkyWebApiContext ctx, PermissionMode mode) {
		DynamicObject link = cn.getConfig();

		//判空、拼接前需要判空
		checkLinkInfo(link);

		//检验当前连接配置的应用密钥和输入的应用密钥是否一致
		String appsecret_new = D.s(link.get("appsecret_new"));
		// String.equals is called on the caller's secret, so a null appsecret_new never matches
		// and also raises the mismatch error, while a null appSecret throws NullPointerException
		// instead.
		if (!appSecret.equals(appsecret_new)) {
			throw new KDBizException(ResManager.loadKDString("输入的应用秘钥与现有连接配置中的应用秘钥不一致。", "K3EventsSdkUtil_2", "isc-iscb-connector-other", new Object[0]));
		}

		String accessKey = getK3cloudAccessKey(link);
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("command", "remote_deploy");
		params.put("ierp_server_url", ierpServerURL);
		// The JSON access key from getK3cloudAccessKey is encrypted with the app secret just
		// compared, so only the ciphertext goes into params.
		params.put("access_key", Cipher.encrypt(accessKey,appSecret));
		params.put("appid", link.getString("appid"));
		params.put("permission_mode", mode.toString());

		ctx.invoke(params);
	}

	/**
	 * Precondition for deploy: appid, appsecret_new and a nonzero ierp_proxy_user_id must all be
	 * set, otherwise deploy stops before any remote call.
	 */
	private static void checkLinkInfo(DynamicObject link) {
		if (D.s(link.getString("appid")) == null
				|| D.s(link.getString("appsecret_new")) == null
				|| D.l(link.get("ierp_proxy_user_id")) == 0) {
			throw new KDBizException(ResManager.loadKDString("部署之前,请填写好当前连接配置中的应用ID、应用密钥以及当前账套回调代理用户。", "K3EventsSdkUtil_1", "isc-iscb-connector-other", new Object[0]));
		}
	}

	/**
	 * Mirrors deploy with command remote_undeploy, but skips checkLinkInfo and sends no
	 * permission_mode; a missing proxy user still fails inside getK3cloudAccessKey.
	 */
	public static void undeploy(ConnectionWrapper cn, String ierpServerURL, String appSecret, K3SkyWebApiContext ctx) {

		DynamicObject link = cn.getConfig();

		//检验当前连接配置的应用密钥和输入的应用密钥是否一致
		String appsecret_new = D.s(link.get("appsecret_new"));
		if (!appSecret.equals(appsecret_new)) {
			throw new KDBizException(ResManager.loadKDString("输入的应用秘钥与现有连接配置中的应用秘钥不一致。", "K3EventsSdkUtil_2", "isc-iscb-connector-other", new Object[0]));
		}

		String accessKey = getK3cloudAccessKey(link);
		Map<String, Object> params = new LinkedHashMap<>();
		params.put("command", "remote_undeploy");
		params.put("ierp_server_url", ierpServerURL);
		params.put("access_key", Cipher.encrypt(accessKey,appSecret));
		params.put("appid", link.getString("appid"));
		ctx.invoke(params);
	}

	/**
	 * Binds the named events of entity to the given trigger; requires is passed through as-is, and
	 * buildEventsStr rejects a list with no usable name before any call is made.
	 */
	public static void attachEvents(K3SkyWebApiContext ctx, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entity, String[] events, Map<String, Object> requires) {
		Map<String, Object> params = new HashMap<>();
		params.put("command", "attach_events");
		params.put("isc_hub", iscHub);
		params.put("trigger_type", type);
		params.put("trigger_id", triggerId);
		params.put("entity", entity);
		params.put("requires", requires);

		params.put("events", buildEventsStr(events));
		
		ctx.invoke(params);
	}
	
	/**
	 * Joins event names with commas, dropping entries that D.s turns into null, e.g. {"save",
	 * "audit"} gives "save,audit"; if nothing is left, including for an empty array, it throws
	 * instead of sending an empty binding.
	 */
	private static String buildEventsStr(String[] events) {
		List<String> list = new ArrayList<>();
		for(String event : events) {
			String name = D.s(event);
			if(name != null) {
				list.add(name);
			}
		}
		if(list.isEmpty()) {
			throw new IscBizException(ResManager.loadKDString("未绑定事件。", "K3EventsSdkUtil_3", "isc-iscb-connector-other", new Object[0]));
		}
		return String.join(",",list);
	}
	
	/**
	 * Counterpart of attachEvents: the same hub, trigger type, trigger id and entity identify the
	 * binding to remove, and no event list is sent.
	 */
	public static void detachEvents(K3SkyWebApiContext ctx, String iscHub, EventBindingUtil.TriggerType type, long triggerId, String entity) {
		Map<String, Object> params = new HashMap<>();
		params.put("command", "detach_events");
		params.put("isc_hub", iscHub);
		params.put("trigger_type", type);
		params.put("trigger_id", triggerId);
		params.put("entity", entity);
		ctx.invoke(params);
	}

	/**
	 * Asks the remote side to resend logged event data for the given ids joined by commas, using
	 * the hub derived from the context's config.
	 */
	public static void rePushEventData(K3SkyWebApiContext ctx, List<Object> ids) {
		Map<String, Object> params = new HashMap<>(3);
		params.put("command", "log_data_retry");
		params.put("ids", StringUtil.join(ids, ","));
		params.put("isc_hub", ConnectorUtil.getIscHub(ctx.getConfig()));
		ctx.invoke(params);
	}

	/**
	 * Builds the plaintext access key: the proxy user's third-party login info from OpenAppUtil
	 * with a "key" entry added, serialized to JSON. ierp_proxy_user_id must be positive, which
	 * lines up with the nonzero check in checkLinkInfo.
	 */
	private static String getK3cloudAccessKey(DynamicObject cfg) {
		long proxy_user_id = cfg.getLong("ierp_proxy_user_id");
		if(proxy_user_id <= 0) {
			throw new IscBizException(ResManager.loadKDString("必须指定“苍穹代理用户”才能生成访问键。", "IerpUtil_4", "isc-iscb-platform-core", new Object[0]));
		}
		
		DynamicObject user = BusinessDataServiceHelper.loadSingleFromCache(proxy_user_id, "bos_user");
		Map<String, String> info = OpenAppUtil.getThirdLoginInfo(cfg, user);
		
		info.put("key", generateK3cloudKey(cfg,user));
		return Json.toString(info,true);
	}

	/**
	 * Concatenates connection fields, the config's primary key and the current request's tenant
	 * and account ids, each followed by '/', then '/' and the user's primary key when user is not
	 * null, e.g. ip/port/user/account/tenant/webApp/pk/tenantId/accountId//userPk, and returns its
	 * MD5 in upper case; changing any field or the order changes the generated key.
	 */
	private static String generateK3cloudKey(DynamicObject cfg, DynamicObject user) {
        StringBuilder sb = new StringBuilder();
        sb.append(cfg.get("server_ip")).append('/');
        sb.append(cfg.get("server_port")).append('/');
        sb.append(cfg.get("user")).append('/');
        sb.append(cfg.get("account")).append('/');
        sb.append(cfg.get("tenant")).append('/');
        sb.append(cfg.get("web_app")).append('/');
        sb.append(cfg.getPkValue()).append('/');
        RequestContext ctx = RequestContext.get();
		sb.append(ctx.getTenantId()).append('/');
		sb.append(ctx.getAccountId()).append('/');
		if(user != null) {
			sb.append('/').append(user.getPkValue());
		}
        return Hash.md5(sb.toString()).toUpperCase();
	}
	
}
