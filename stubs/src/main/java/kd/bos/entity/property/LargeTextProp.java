// Stand-in for the host platform: large text field property.
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {
}
