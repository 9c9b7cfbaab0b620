// Stand-in for the host platform: ChangeData, skeleton (grp3).
package kd.bos.entity.datamodel.events;

public class ChangeData {
}
