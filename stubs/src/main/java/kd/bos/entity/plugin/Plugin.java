// Stand-in for the host platform: Plugin, skeleton (grp5).
package kd.bos.entity.plugin;

public interface Plugin {
}
