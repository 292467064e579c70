/*
 * Validates the parsed reply of a K3 Cloud web API call and, depending on the error message,
 * reruns the same call. The constructor fixes the url and the parameters that every retry reuses.
 * check accepts a Map, or a List that the k3cloud CheckResult.parseResult turns into a Map, and
 * reads Result.ResponseStatus. A session-lost message leads to loginFailedRetryInvoke, a deadlock
 * message leads to deadLockRetryInvoke, and any other failure throws IscBizException. Both retry
 * paths call ctx.getApi().execute and then Script.parseJson.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

/**
 * 执行星空接口，对星空接口返回结果进行校验
 */
public class CheckResult {
	private static final Log log = LogFactory.getLog(CheckResult.class);
	private String url;
	private Object[] parameters;
	private K3SkyWebApiContext ctx;
	public static final String pre_url = "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.";
	
	/**
	 * A short action name gets pre_url in front of it, while a full service name is kept as is.
	 * For example, action "Save" becomes
	 * "Kingdee.BOS.WebApi.ServicesStub.DynamicFormService.Save".
	 */
	public CheckResult(K3SkyWebApiContext ctx, Object[] parameters, String action) {
		this.ctx = ctx;
		this.parameters = parameters;
		if(action.startsWith("Kingdee.BOS")) {
			this.url = action;
		} else {
			this.url = pre_url+action;
		}
	}

	/**
	 * 校验星空接口执行结果，执行成功直接返回
	 * 否则根据失败情况分别做处理：会话信息已丢失时重试执行;死锁，等待后重新执行一次。
	 */
	public Object check(Object result) {
		Object checkResult = null;
		// An empty reply is returned unchanged, with no status check and no retry.
		if(ObjectUtils.isEmpty(result)) {
			return result;
		} else {
			if(result instanceof List) {
				// When parseResult does not yield a Map, the raw list is returned without any
				// status check.
				Object re = kd.isc.iscb.platform.core.connector.k3cloud.CheckResult.parseResult(result, parameters);
				if(re instanceof Map) {
					checkResult = check((Map<String, Object>) re);
				} else {
					return result;
				}
			} else if(result instanceof Map){
				// A reply that is neither a List nor a Map leaves checkResult null, so the method
				// returns null.
				checkResult = check((Map<String, Object>) result);
			}
		}
		return checkResult;
	}

	/**
	 * Only the first entry of Errors decides the outcome. The method returns the retry's reply
	 * when a retry ran, and otherwise returns the original response.
	 */
	private Object check(Map<String, Object> responseResult) {
		Map<String, Object> result = (Map<String, Object>) responseResult.get("Result");
		Map<String, Object> responseStatus = (Map<String, Object>) result.get("ResponseStatus");
		Object retryResult = null;
		// A reply with no ResponseStatus counts as a success.
		if (null != responseStatus && responseStatus.get("IsSuccess").equals(Boolean.FALSE)) {
			List<Object> errors = (List<Object>) responseStatus.get("Errors");
			Map<String, Object> errorsValue = (Map<String, Object>) errors.get(0);
			String message = D.s(errorsValue.get("Message"));
			// The session-lost message is matched in three language variants.
			if(null != message && (message.contains("会话信息已丢失") || message.contains("會話信息已丟失") || message.contains("Session information is lost"))) {
				retryResult = loginFailedRetryInvoke();
			} else if(null != message && message.contains("死锁")) {
				retryResult = deadLockRetryInvoke();
			} else {
				throw new IscBizException(D.s(errorsValue));
			}
		}
		return retryResult == null?responseResult : retryResult;
	}

	/**
	 * 执行一次星空接口，校验执行结果是否执行成功
	 */
	private Object deadLockRetryInvoke() {
		try {
			// 遇到死锁错误，先睡眠5秒再执行一次接口，重试一次后直接返回结果
			Thread.sleep(5000);
		} catch (InterruptedException e) {
			log.warn("星空接口返回死锁信息，执行线程睡眠5S然后重试调用时，线程睡眠失败。");
			// The interrupt flag is restored so callers can still see the interruption. The retry
			// call then runs without the full wait.
			Thread.currentThread().interrupt();
		}
		Object response = null;
		try {
			response = Script.parseJson(ctx.getApi().execute(url, parameters));
		} catch (Exception e) {
			throw new IscBizException(e);
		}
		// checkIsSuccess throws on any failure, so the response is returned only after it passes,
		// or when it is not a Map and does not parse to one.
		if(response instanceof Map) {
			if(checkIsSuccess((Map<String, Object>) response)) {
				return response;
			}
		} else if(response instanceof List) {
			Object re = kd.isc.iscb.platform.core.connector.k3cloud.CheckResult.parseResult(response, parameters);
			if(re instanceof Map) {
				if(checkIsSuccess((Map<String, Object>) re)) {
					return response;
				}
			}
		}
		return response;
	}

	/**
	 * This method never returns false. It throws when Result or ResponseStatus is empty, or when
	 * IsSuccess is false.
	 */
	private boolean checkIsSuccess(Map<String, Object> responseResult) {
		Map<String, Object> result = (Map<String, Object>) responseResult.get("Result");
		if(ObjectUtils.isEmpty(result)) {
			throw new IscBizException(String.format(ResManager.loadKDString("调用星空URL:%1$s,返回结果中Result参数为：%2$s",
					"CheckResult_7", "isc-iscb-connector-other"), this.url, result));
		}
		Map<String, Object> responseStatus = (Map<String, Object>) result.get("ResponseStatus");
		if(ObjectUtils.isEmpty(responseStatus)) {
			throw new IscBizException(String.format(ResManager.loadKDString("调用星空URL:%1$s,返回结果中ResponseStatus参数为：%2$s",
					"CheckResult_8", "isc-iscb-connector-other"), this.url, responseStatus));
		}
		if(responseStatus.get("IsSuccess").equals(Boolean.FALSE)) {
			Object errors = responseStatus.get("Errors");
			throw new IscBizException(D.s(errors));
		}
		return true;
	}

	/**
	 * 重试执行星空接口，直至执行成功或达到最大重试次数
	 */
	private Object loginFailedRetryInvoke() {
		int count = 0;
		// A session-lost reply, or one that is neither a Map nor a List, counts as a failed
		// attempt. Other errors throw from checkError.
		while(true) {
			Object result = tryInvoke();
			if(result instanceof Map) {
				if(checkError((Map<String, Object>) result)) {
					return result;
				} else {
					count = checkMaxLimit(count);
				}
			} else if(result instanceof List) {
				Object re = kd.isc.iscb.platform.core.connector.k3cloud.CheckResult.parseResult(result, parameters);
				if(re instanceof Map) {
					if(checkError((Map<String, Object>) re)) {
						return result;
					} else {
						count = checkMaxLimit(count);
					}
				} else {
					return result;
				}
			} else {
				count = checkMaxLimit(count);
			}
		}
	}

	/**
	 * Each failure raises count and then waits 6 seconds times count. The first failure waits 6 s
	 * and the second waits 12 s. The third failure reaches 3 and throws without sleeping, so at
	 * most three retry calls run.
	 */
	public int checkMaxLimit(int count) {
		int maxLimit = 3;
		count++;
		if (count >= maxLimit) {
			throw new IscBizException(ResManager.loadKDString("数据集成过程中发现星空服务的登录操作存在异常，已重试登录3次仍然无法登录成功，请检查星空服务器当前状态是否正常。",
					"CheckResult_9", "isc-iscb-connector-other"));
		}
		D.sleep(6 * count * 1000L);
		return count;
	}
	
	/**
	 * 尝试执行一次星空接口，可能不会成功
	 */
	private Object tryInvoke() {
		Object response = null;
		try {
			// Any exception from the call or from JSON parsing is wrapped in IscBizException,
			// which ends the retry loop.
			response = Script.parseJson(ctx.getApi().execute(url, parameters));
		} catch (Exception e) {
			throw new IscBizException(e);
		}
		return response;
	}

	private void refreshCookie() {
	}

	/**
	 * 判断执行结果(responseResult)是否执行成功
	 */
	public boolean checkError(Map<String, Object> responseResult) {
		Map<String, Object> result = (Map<String, Object>) responseResult.get("Result");
		Map<String, Object> responseStatus = (Map<String, Object>) result.get("ResponseStatus");
		if (null != responseStatus && responseStatus.get("IsSuccess").equals(Boolean.FALSE)) {
			List<Object> errors = (List<Object>) responseStatus.get("Errors");
			Map<String, Object> errorsValue = (Map<String, Object>) errors.get(0);
			String message = D.s(errorsValue.get("Message"));
			if(null != message && (message.contains("会话信息已丢失") || message.contains("會話信息已丟失") || message.contains("Session information is lost"))) {
				return false;
			} else {
				throw new IscBizException(D.s(errorsValue));
			}
		} else {
			return true;
		}
	}
}
