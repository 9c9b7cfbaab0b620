// Stand-in for the host platform: BigIntProp, skeleton (grp1).
package kd.bos.entity.property;

public class BigIntProp {
}
