// Stand-in for the host platform: multi-language text field property.
package kd.bos.entity.property;

public class MuliLangTextProp extends TextProp {
}
