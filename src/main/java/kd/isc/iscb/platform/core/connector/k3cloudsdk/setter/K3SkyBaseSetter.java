package kd.isc.iscb.platform.core.connector.k3cloudsdk.setter;

import java.util.List;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.k3cloud.setter.K3CloudSetter;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3SkyWebApiContext;

/**
 * Fields of a type no other setter knows: the value is put as it is.
 */
public class K3SkyBaseSetter implements K3CloudSetter {
    protected final K3SkyWebApiContext ctx;
    protected final Map<Object, List<Object>> dataTypeMap;

    public K3SkyBaseSetter(K3SkyWebApiContext ctx, Map<Object, List<Object>> dataTypeMap) {
        this.ctx = ctx;
        this.dataTypeMap = dataTypeMap;
    }

    @Override
    public void setObjValue(Map<String, Object> model, Map.Entry<String, Object> e) {
        model.put(e.getKey(), e.getValue());
    }
}
