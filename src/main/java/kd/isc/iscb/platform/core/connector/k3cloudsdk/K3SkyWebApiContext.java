/*
 * Holds the IscK3CloudApi client built from a connection config and optional parameters, and sends
 * ISC commands through it. invoke serializes the command map to JSON, passes it to iscCommand,
 * parses the reply as K3ResultBean and returns the raw reply only when the response status reports
 * success.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.Collections;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.AbstractRemoteContextProxy;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

public class K3SkyWebApiContext extends AbstractRemoteContextProxy implements AutoCloseable {
	// 云星空API客户端
	private IscK3CloudApi api;
	
	// 实体名，来自构造参数
	private String entity = null;

	/**
	 * 适用于无参API接口的上下文
	 */
	protected K3SkyWebApiContext(DynamicObject cfg) {
		super(cfg);
		api = new IscK3CloudApi(cfg, Collections.emptyMap());
	}

	/**
	 * 适用于不同API接口的上下文
	 */
	protected K3SkyWebApiContext(DynamicObject cfg, Map<String, Object> param) {
		super(cfg);
		api = new IscK3CloudApi(cfg, param);
		// entity stays null when param has no entity value.
		entity = D.s(param.get("entity"));
	}

	public String getEntity() {
		return this.entity;
	}
	
	public IscK3CloudApi getApi() {
		return api;
	}

	public String getRemoteURL() {
		return null;
	}

	public DynamicObject getCfg() {
		return cfg;
	}

	public void remove() {
	}

	@Override
	public void close() throws Exception {
	}

	public Object invoke(Map<String, Object> params) {
		String result = this.getApi().iscCommand(Json.toString(params,true));
		K3ResultBean bean;

		// A reply that cannot be parsed as K3ResultBean is reported with the raw text in the
		// message.
		try{
			bean = JSON.parseObject(result,new TypeReference<K3ResultBean>(){});
		}catch (Exception e){
			throw new IscBizException(String.format(ResManager.loadKDString("解析失败,api返回内容:%s。", "K3SkyWebApiContext_1", "isc-iscb-connector-other", new Object[0]), result));
		}

		// On a parsed failure the whole raw reply becomes the exception message.
		if (!bean.getResult().getResponseStatus().isIsSuccess()) {
			throw new IscBizException(result);
		}
		return result;
	}
}
