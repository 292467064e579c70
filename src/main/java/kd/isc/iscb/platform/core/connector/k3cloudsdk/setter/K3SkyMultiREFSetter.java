package kd.isc.iscb.platform.core.connector.k3cloudsdk.setter;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.connector.k3cloudsdk.K3SkyWebApiContext;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Multi-form reference fields (type "MultiREF?CtrlKey"): set like a reference, and the control
 * field named after "?", which tells the referenced form, must hold a value in the data.
 */
public class K3SkyMultiREFSetter extends K3SkyF7Setter {
    private final Map<String, Object> data;

    public K3SkyMultiREFSetter(K3SkyWebApiContext ctx, Map<String, Object> data, Map<Object, List<Object>> dataTypeMap) {
        super(ctx, dataTypeMap);
        this.data = data;
    }

    @Override
    public void setObjValue(Map<String, Object> model, Map.Entry<String, Object> e) {
        String type = D.s(dataTypeMap.get(e.getKey()).get(0));
        String controlField = type.substring(type.indexOf('?') + 1);
        if (D.s(data.get(controlField)) == null) {
            throw new IscBizException(String.format(ResManager.loadKDString("多类别基础资料字段（%1$s）的控制字段（%2$s）未赋值。", "K3SkyMultiREFSetter_0", "isc-iscb-connector-other", new Object[0]), e.getKey(), controlField));
        }
        super.setObjValue(model, e);
    }
}
