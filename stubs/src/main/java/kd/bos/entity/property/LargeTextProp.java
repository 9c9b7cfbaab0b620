// Stand-in for the host platform: LargeTextProp, skeleton (grp1).
package kd.bos.entity.property;

public class LargeTextProp {
}
