// Stand-in for the host platform: TextProp, skeleton (grp1).
package kd.bos.entity.property;

public class TextProp {
}
