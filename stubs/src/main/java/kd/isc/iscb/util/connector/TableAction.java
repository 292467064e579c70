// Stand-in for the platform's table actions of a data copy.
package kd.isc.iscb.util.connector;

public enum TableAction {
    _SAVE, _INSERT, _UPDATE, _DELETE
}
