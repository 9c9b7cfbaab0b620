// Stand-in for the host platform: EntryProp, skeleton (grp1).
package kd.bos.entity.property;

public class EntryProp {
}
