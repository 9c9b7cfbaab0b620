// Stand-in for the host platform: BeforeDeleteRowEventArgs, skeleton (grp3).
package kd.bos.entity.datamodel.events;

public class BeforeDeleteRowEventArgs {
}
