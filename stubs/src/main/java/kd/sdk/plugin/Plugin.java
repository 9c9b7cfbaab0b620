// Stand-in for the host platform: Plugin, skeleton (grp5).
package kd.sdk.plugin;

public interface Plugin {
}
