// Stand-in for the platform's multi-language helper: the language codes of an ERP locale id.
package kd.isc.iscb.platform.core.dc.e.d;

import java.util.Collections;
import java.util.List;

public class MultiLangStringUtil {
    public static List<String> getLang(String lcid) {
        if ("2052".equals(lcid)) {
            return Collections.singletonList("zh_CN");
        } else if ("1033".equals(lcid)) {
            return Collections.singletonList("en_US");
        } else if ("3076".equals(lcid)) {
            return Collections.singletonList("zh_TW");
        }
        return Collections.emptyList();
    }
}
