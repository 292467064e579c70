// Stand-in for the platform's older ERP connector: the value as a BigDecimal.
package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.util.Map;

import kd.isc.iscb.util.dt.D;

public class K3CloudDecimalSetter implements K3CloudSetter {
    @Override
    public void setObjValue(Map<String, Object> model, Map.Entry<String, Object> e) {
        Object v = e.getValue();
        model.put(e.getKey(), v == null ? null : D.n(v));
    }
}
