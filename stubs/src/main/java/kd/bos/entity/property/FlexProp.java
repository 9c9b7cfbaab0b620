// Stand-in for the host platform: FlexProp, skeleton (grp1).
package kd.bos.entity.property;

public class FlexProp {
}
