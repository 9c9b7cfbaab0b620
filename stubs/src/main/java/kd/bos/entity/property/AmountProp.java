// Stand-in for the host platform: AmountProp, skeleton (grp1).
package kd.bos.entity.property;

public class AmountProp {
}
