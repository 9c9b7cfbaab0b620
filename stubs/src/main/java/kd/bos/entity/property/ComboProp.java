// Stand-in for the host platform: ComboProp, skeleton (grp1).
package kd.bos.entity.property;

public class ComboProp {
}
