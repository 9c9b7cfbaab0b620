// Stand-in for the host platform: GetEntityTypeEventArgs, skeleton (grp3).
package kd.bos.entity.datamodel.events;

public class GetEntityTypeEventArgs {
}
