// Stand-in for the platform's script engine: only its JSON parsing.
package kd.isc.iscb.util.script;

import kd.isc.iscb.util.misc.Json;

public class Script {
    public static Object parseJson(String json) {
        return Json.toObject(json);
    }
}
