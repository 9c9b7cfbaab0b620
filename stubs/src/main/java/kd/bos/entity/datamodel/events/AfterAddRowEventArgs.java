// Stand-in for the host platform: AfterAddRowEventArgs, skeleton (grp3).
package kd.bos.entity.datamodel.events;

public class AfterAddRowEventArgs {
}
