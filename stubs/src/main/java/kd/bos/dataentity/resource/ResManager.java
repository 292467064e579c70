// Stand-in for the platform base framework's resource manager: returns the default text as it is.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
