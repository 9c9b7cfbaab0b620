// Stand-in for the host platform: MuliLangTextProp, skeleton (grp1).
package kd.bos.entity.property;

public class MuliLangTextProp {
}
