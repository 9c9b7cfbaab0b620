// Stand-in for the host platform: AfterDeleteRowEventArgs, skeleton (grp3).
package kd.bos.entity.datamodel.events;

public class AfterDeleteRowEventArgs {
}
