/*
 * Builds IdentifyInfo for the K3 Cloud WebApi client from connection config fields, then lets the
 * JSON in attr9 override timeouts, organization number, proxy and language id. The two-argument
 * getIdentifyInfo also swaps in a caller-supplied proxy user name when attr9 enables it, and
 * isPrint reads a print flag from the same JSON.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import com.kingdee.bos.webapi.entity.IdentifyInfo;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudMLStringSetter;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class K3WebApiCache {
	private static final Log log = LogFactory.getLog(K3WebApiCache.class);

	/**
	 * proxy_user replaces the configured user name only when it is present and attr9 sets
	 * isc_enable_proxy_user; without attr9 the plain config identity is returned.
	 */
	public static IdentifyInfo getIdentifyInfo(DynamicObject cfg,Map<String, Object> param) {
		String proxy_user = D.s(param.get("proxy_user"));
		
		IdentifyInfo identifyInfo = getIdentifyInfo(cfg);
		
		String json = D.s(cfg.get("attr9"));
		if(json != null) {
			Map<String, Object> map = (Map<String, Object>) Json.toObject(json);
			//启用代理用户时，以传入的代理用户作为用户名
			if(proxy_user != null && D.x(map.get("isc_enable_proxy_user"))) {
				identifyInfo.setUserName(proxy_user);
				return identifyInfo;
			}
		}
		
		return identifyInfo;
	}

	/**
	 * Defaults to true when attr9 is absent; otherwise the isc_print value decides.
	 */
	public static boolean isPrint(DynamicObject cfg) {
		String json = D.s(cfg.get("attr9"));
		if(json != null) {
			Map<String, Object> map = (Map<String, Object>) Json.toObject(json);
			return D.x(map.get("isc_print"));
		}
		return true;
	}

	public static IdentifyInfo getIdentifyInfo(DynamicObject cfg) {
		IdentifyInfo identify = new IdentifyInfo();
		
		String http = cfg.getString("http_protocal");
		String ip = D.s(cfg.getString("server_ip"));
		String port = cfg.getString("server_port");
		String webApp = cfg.getString("web_app");
		
		if(ip != null) { //没有指定服务器，那么就不处理这个参数
			identify.setServerUrl(http + "://" + ip + ":" + port + webApp);
		}
		
		identify.setUserName(cfg.getString("user"));
		
		identify.setAppId(cfg.getString("appid"));
		identify.setAppSecret(cfg.getString("appsecret_new"));
		
		
		identify.setdCID(cfg.getString("account"));
		identify.setlCID(K3CloudMLStringSetter.getMLkay(cfg.get("icid")));
		
		// orgNum starts null, and only setFieldByCustomParams can set it.
		identify.setOrgNum(null);
		
		setFieldByCustomParams(cfg,identify);
		
		return identify;
	}
	
	/**
	 * Each override applies only when it is positive or non-null, so zero or missing entries keep
	 * the defaults; lCID here replaces the value derived from icid.
	 */
	private static void setFieldByCustomParams(DynamicObject cfg, IdentifyInfo identify) {
		String json = D.s(cfg.get("attr9"));
		if(json != null) {
			Map<String, Object> map = (Map<String, Object>) Json.toObject(json);
			//连接超时时间
			int connectTimeout = D.i(map.get("connectTimeout"));
			if(connectTimeout > 0) {
				identify.setConnectTimeout(connectTimeout);
			}
			//请求超时时间
			int requestTimeout = D.i(map.get("requestTimeout"));
			if(requestTimeout > 0) {
				identify.setRequestTimeout(requestTimeout);
			}
			//存储开启超时时间
			int stockTimeout = D.i(map.get("stockTimeout"));
			if(stockTimeout > 0) {
				identify.setStockTimeout(stockTimeout);
			}
			//组织编码
			String orgNum = D.s(map.get("orgNum"));
			if(orgNum != null) {
				identify.setOrgNum(orgNum);
			}
			//代理
			String proxy = D.s(map.get("proxy"));
			if(proxy != null) {
				identify.setProxy(proxy);
			}
			//API接口的语言ID
			int lCID = D.i(map.get("lCID"));
			if(lCID > 0) {
				identify.setlCID(lCID);
			}
		}
	}

	public static void removeById(String accountId, long dbLinkId) {
		
	}
	
	public static void remove(DynamicObject cfg) {
		
	}
}
