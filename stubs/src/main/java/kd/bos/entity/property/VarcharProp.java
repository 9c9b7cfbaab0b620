// Stand-in for the host platform: VarcharProp, skeleton (grp1).
package kd.bos.entity.property;

public class VarcharProp {
}
