// Stand-in for the integration platform's connection: a connector with one connection config.
package kd.isc.iscb.platform.core.connector;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ConnectionWrapper {
    private static final Log log = LogFactory.getLog(ConnectionWrapper.class);
    private final ConnectionFactory factory;
    private final DynamicObject config;

    public ConnectionWrapper(ConnectionFactory factory, DynamicObject config) {
        this.factory = factory;
        this.config = config;
    }

    public ConnectionFactory getFactory() {
        return factory;
    }

    public DynamicObject getConfig() {
        return config;
    }

    /** The platform's note of a failed call; the caller rethrows. */
    public static void rewrite(Exception e, ConnectionWrapper cn) {
        log.warn("连接配置（" + cn.getConfig().getString("number") + "）调用失败：" + e.getMessage(), e);
    }
}
