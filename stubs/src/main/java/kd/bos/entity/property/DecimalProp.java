// Stand-in for the host platform: DecimalProp, skeleton (grp1).
package kd.bos.entity.property;

public class DecimalProp {
}
