// Stand-in for the integration platform's permission helper: saves the connection config.
package kd.isc.iscb.platform.core.api;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserPermissionUtil {
    public static void assignPermAndUpdate(DynamicObject cfg) {
        BusinessDataServiceHelper.save(cfg);
    }
}
