// Stand-in for the host platform: BizDataEventArgs, skeleton (grp3).
package kd.bos.entity.datamodel.events;

public class BizDataEventArgs {
}
