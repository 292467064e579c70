// Stand-in for the integration platform's base of a connector's remote context.
package kd.isc.iscb.platform.core.connector;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractRemoteContextProxy {
    protected DynamicObject cfg;

    protected AbstractRemoteContextProxy(DynamicObject cfg) {
        this.cfg = cfg;
    }

    public DynamicObject getConfig() {
        return cfg;
    }
}
