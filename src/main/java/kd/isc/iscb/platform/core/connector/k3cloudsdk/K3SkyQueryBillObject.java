/*
 * Sends one ExecuteBillQuery: the constructor fills the three request keys, and invoke serialises
 * them to JSON, calls the API and returns the rows as CheckResult passes them.
 */
package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * One bill query (ExecuteBillQuery) whose reply is checked by CheckResult.
 */
public class K3SkyQueryBillObject {
    private final K3SkyWebApiContext ctx;
    private final Map<String, Object> param = new HashMap<>(3);

    public K3SkyQueryBillObject(K3SkyWebApiContext ctx, String formId, Object fieldKeys, Object filter) {
        this.ctx = ctx;
        param.put("FormId", formId);
        param.put("FieldKeys", fieldKeys);
        param.put("FilterString", filter);
    }

    @SuppressWarnings("unchecked")
    public List<List<Object>> invoke() {
        try {
            String data = Json.toString(param, true);
            List<List<Object>> result = ctx.getApi().executeBillQuery(data);
            // CheckResult gets the same JSON and service name, which it re-sends when it retries;
            // each row lists the values of FieldKeys.
            return (List<List<Object>>) new CheckResult(ctx, new Object[]{data}, "ExecuteBillQuery").check(result);
        } catch (Exception e) {
            throw new IscBizException(e);
        }
    }
}
