// Stand-in for the host platform: BasedataProp, skeleton (grp1).
package kd.bos.entity.property;

public class BasedataProp {
}
