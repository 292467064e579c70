// Stand-in for the platform utility library's JSON helper, on fastjson.
package kd.isc.iscb.util.misc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class Json {
    public static Object toObject(String json) {
        return JSON.parse(json);
    }

    public static String toString(Object o) {
        return JSON.toJSONString(o);
    }

    /** With the flag, null values are written too. */
    public static String toString(Object o, boolean withNulls) {
        return withNulls ? JSON.toJSONString(o, SerializerFeature.WriteMapNullValue) : JSON.toJSONString(o);
    }
}
