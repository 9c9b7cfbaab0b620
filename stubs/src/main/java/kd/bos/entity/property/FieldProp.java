// Stand-in for the host platform: FieldProp, skeleton (grp1).
package kd.bos.entity.property;

public class FieldProp {
}
