// Stand-in for the platform's permission modes of a remote deploy.
package kd.isc.iscb.util.connector;

public enum PermissionMode {
    PROXY_USER, LOGIN_USER
}
