// Stand-in for the host platform: PluginProxy, skeleton (grp4).
package kd.bos.extplugin;

public class PluginProxy {
}
