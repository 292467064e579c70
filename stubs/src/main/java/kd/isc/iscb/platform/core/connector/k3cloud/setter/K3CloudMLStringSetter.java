// Stand-in for the platform's older ERP connector: a {lang: text} map becomes [{"Key":lcid,"Value":text}].
package kd.isc.iscb.platform.core.connector.k3cloud.setter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class K3CloudMLStringSetter implements K3CloudSetter {
    @Override
    public void setObjValue(Map<String, Object> model, Map.Entry<String, Object> e) {
        Object v = e.getValue();
        if (v instanceof Map) {
            List<Map<String, Object>> items = new ArrayList<>();
            for (Map.Entry<?, ?> lang : ((Map<?, ?>) v).entrySet()) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("Key", getMLkay(lang.getKey()));
                item.put("Value", lang.getValue());
                items.add(item);
            }
            v = items;
        }
        model.put(e.getKey(), v);
    }

    /** The ERP locale id of a language code; Simplified Chinese when unknown. */
    public static int getMLkay(Object icid) {
        if ("en_US".equals(icid)) {
            return 1033;
        } else if ("zh_TW".equals(icid)) {
            return 3076;
        }
        return 2052;
    }
}
