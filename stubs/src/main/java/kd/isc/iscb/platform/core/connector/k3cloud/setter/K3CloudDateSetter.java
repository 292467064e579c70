// Stand-in for the platform's older ERP connector: a date as yyyy-MM-dd.
package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.util.Map;

import java.text.SimpleDateFormat;

import kd.isc.iscb.util.dt.D;

public class K3CloudDateSetter implements K3CloudSetter {
    @Override
    public void setObjValue(Map<String, Object> model, Map.Entry<String, Object> e) {
        Object v = e.getValue();
        model.put(e.getKey(), v == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(D.t(v)));
    }
}
