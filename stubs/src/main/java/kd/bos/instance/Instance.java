// Stand-in for the host platform: identity of the running instance.
package kd.bos.instance;

public class Instance {
    public static String getAppName() {
        return System.getProperty("appName", "stubs");
    }
}
