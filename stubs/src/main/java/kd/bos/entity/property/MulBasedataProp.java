// Stand-in for the host platform: MulBasedataProp, skeleton (grp1).
package kd.bos.entity.property;

public class MulBasedataProp {
}
