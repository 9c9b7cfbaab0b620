// Stand-in for the host platform: marker interface of SDK plug-ins.
package kd.sdk.plugin;

public interface Plugin {
}
