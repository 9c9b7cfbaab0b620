// Stand-in for the host platform: SubEntryProp, skeleton (grp1).
package kd.bos.entity.property;

public class SubEntryProp {
}
