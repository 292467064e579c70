package kd.isc.iscb.platform.core.connector.k3cloudsdk;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

/**
 * The connection of this connector: the factory with one connection config.
 */
public class K3SkyConnectionWrapper extends ConnectionWrapper {
    public K3SkyConnectionWrapper(ConnectionFactory factory, DynamicObject cfg) {
        super(factory, cfg);
    }
}
