package kd.isc.iscb.platform.core.connector.k3cloudsdk.setter;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3SkyWebApiContext;

/**
 * Reference fields (REF, BILLTYPE, UNIT, LOT): a plain value is the referenced number and becomes
 * {"FNumber": value}; a map is already in the remote form and passes as it is.
 */
public class K3SkyF7Setter extends K3SkyBaseSetter {
    public K3SkyF7Setter(K3SkyWebApiContext ctx, Map<Object, List<Object>> dataTypeMap) {
        super(ctx, dataTypeMap);
    }

    @Override
    public void setObjValue(Map<String, Object> model, Map.Entry<String, Object> e) {
        Object value = e.getValue();
        model.put(e.getKey(), value == null || value instanceof Map ? value : Collections.singletonMap("FNumber", value));
    }
}
