// Stand-in for the host platform: PKFieldProp, skeleton (grp1).
package kd.bos.entity.property;

public class PKFieldProp {
}
