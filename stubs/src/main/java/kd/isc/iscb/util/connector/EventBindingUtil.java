// Stand-in for the platform's event binding helper: only the trigger types.
package kd.isc.iscb.util.connector;

public class EventBindingUtil {
    public enum TriggerType {
        EVENT, SERVICE_FLOW
    }
}
