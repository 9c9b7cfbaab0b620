// Stand-in for the host platform: AbstractListPlugin, skeleton (grp4).
package kd.bos.list.plugin;

public class AbstractListPlugin {
}
