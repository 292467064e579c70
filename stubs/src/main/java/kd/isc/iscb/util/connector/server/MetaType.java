// Stand-in for the platform's kinds of integration object.
package kd.isc.iscb.util.connector.server;

public enum MetaType {
    ENTITY, ENUM
}
