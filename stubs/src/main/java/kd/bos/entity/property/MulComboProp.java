// Stand-in for the host platform: MulComboProp, skeleton (grp1).
package kd.bos.entity.property;

public class MulComboProp {
}
