// Stand-in for the integration platform's attachment settings.
package kd.isc.iscb.platform.core.connector;

public class AttachUtil {
    public static int getBlockSize() {
        return 256 * 1024;
    }
}
