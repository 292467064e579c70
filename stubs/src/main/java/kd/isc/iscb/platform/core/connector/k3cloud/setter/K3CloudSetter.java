// Stand-in for the platform's older ERP connector: puts one data value into a save model.
package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.util.Map;

public interface K3CloudSetter {
    void setObjValue(Map<String, Object> model, Map.Entry<String, Object> e);
}
