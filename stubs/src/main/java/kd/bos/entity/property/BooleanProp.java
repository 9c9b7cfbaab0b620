// Stand-in for the host platform: BooleanProp, skeleton (grp1).
package kd.bos.entity.property;

public class BooleanProp {
}
