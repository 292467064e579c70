// Stand-in for the integration platform's connector helper: its hub name for a connection.
package kd.isc.iscb.platform.core.connector;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public class ConnectorUtil {
    public static String getIscHub(DynamicObject cfg) {
        return RequestContext.get().getAccountId() + "_" + cfg.getPkValue();
    }
}
