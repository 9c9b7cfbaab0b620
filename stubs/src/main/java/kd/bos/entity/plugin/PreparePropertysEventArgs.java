// Stand-in for the host platform: PreparePropertysEventArgs, skeleton (grp5).
package kd.bos.entity.plugin;

public class PreparePropertysEventArgs {
}
