// Stand-in for the host platform: IntegerProp, skeleton (grp1).
package kd.bos.entity.property;

public class IntegerProp {
}
