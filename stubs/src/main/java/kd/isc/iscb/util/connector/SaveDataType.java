// Stand-in for the platform's kinds of a write result.
package kd.isc.iscb.util.connector;

public enum SaveDataType {
    INSERT, UPDATE, DELETE, NOP
}
