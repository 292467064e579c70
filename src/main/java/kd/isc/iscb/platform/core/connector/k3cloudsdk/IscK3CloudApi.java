/*
 * Extends the K3CloudApi SDK client with a file upload call, an ISC command call and optional flow
 * control. The config-based constructor takes its identity and print flag from K3WebApiCache and
 * reads isc_enable_flow_control from the JSON in attr9. Before each SDK call, preExecute then
 * throttles through SimpleFC, keyed by the config id. The other two constructors leave dbLinkCfg
 * null and flow control off.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import com.kingdee.bos.webapi.entity.IdentifyInfo;
import com.kingdee.bos.webapi.sdk.K3CloudApi;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.SimpleFC;

/**
 * 常规的集成对象访问，走K3CloudApi。
 * 新插件请使用此类访问星空。
 *
 * 自定义的集成对象对应的API，从此类继承，使用强类型。
 */
public class IscK3CloudApi extends K3CloudApi {
	/**
	 * 如配置了流量控制，需要流控
	 */
	private DynamicObject dbLinkCfg;
	private boolean isFlowControlEnabled = false;
	
	public IscK3CloudApi(DynamicObject cfg, Map<String, Object> param) {
		super(K3WebApiCache.getIdentifyInfo(cfg, param), K3WebApiCache.isPrint(cfg));
		this.dbLinkCfg = cfg;
		// 从attr9的json配置中读取是否启用流量控制
		String json = D.s(cfg.get("attr9"));
		if(json != null) {
			Map<String, Object> map = (Map<String, Object>) Json.toObject(json);
			this.isFlowControlEnabled = D.x(map.get("isc_enable_flow_control"));
		}
	}

	public IscK3CloudApi(IdentifyInfo identify) {
		super(identify);
	}

	public IscK3CloudApi() {
		super();
	}

	/**
	 * Exceptions from execute reach the caller unwrapped, while iscCommand wraps them in
	 * IscBizException.
	 */
	public String IscUploadFile(String file) throws Exception {
		String url = "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.UploadFile";
		Object[] callParam = {file};
		return execute(url, callParam);
	}

	/**
	 * 执行集成服务器端支持的命令
	 */
	public String iscCommand(String command) {
		try {
			String url = "Kingdee.BOS.WebApi.ServicesStub.CommonDataService.ExecuteISCOperation";
			Object[] callParam = {command};
			return execute(url, callParam);
		} catch (Exception e) {
			throw new IscBizException(e);
		}
	}

	/**
	 * 扩展执行。
	 * 1.加入流量控制
	 */
	@Override
	protected void preExecute() {
		if (isFlowControlEnabled) {
			ensureFlowControl();
		}
		// Throttling happens before the SDK's own pre-execution step.
		super.preExecute();
	}

	private void ensureFlowControl() {
		if (dbLinkCfg == null) {
			return;
		}
		int maxTPS = D.i(dbLinkCfg.get("max_tps"));
		// A max_tps of zero or less skips throttling even when the attr9 flag is on.
		if (maxTPS > 0) {
			SimpleFC.visit(dbLinkCfg.getLong("id"));
		}
	}

}
