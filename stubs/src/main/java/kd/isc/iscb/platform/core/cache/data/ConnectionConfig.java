// Stand-in for the platform's per-connection property cache.
package kd.isc.iscb.platform.core.cache.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ConnectionConfig {
    private static final Map<Long, ConnectionConfig> CACHE = new ConcurrentHashMap<>();
    private final Map<String, Object> properties = new ConcurrentHashMap<>();

    public static ConnectionConfig getConnectionConfig(long id) {
        return CACHE.computeIfAbsent(id, k -> new ConnectionConfig());
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }
}
