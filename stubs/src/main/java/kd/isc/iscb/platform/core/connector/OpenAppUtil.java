// Stand-in for the integration platform's open-app helper: the login the ERP uses to call back.
package kd.isc.iscb.platform.core.connector;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;

public class OpenAppUtil {
    public static Map<String, String> getThirdLoginInfo(DynamicObject cfg, DynamicObject user) {
        Map<String, String> info = new HashMap<>();
        info.put("appid", cfg.getString("appid"));
        info.put("user", user == null ? null : user.getString("number"));
        info.put("tenant", RequestContext.get().getTenantId());
        info.put("account", RequestContext.get().getAccountId());
        return info;
    }
}
