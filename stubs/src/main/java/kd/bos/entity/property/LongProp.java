// Stand-in for the host platform: LongProp, skeleton (grp1).
package kd.bos.entity.property;

public class LongProp {
}
