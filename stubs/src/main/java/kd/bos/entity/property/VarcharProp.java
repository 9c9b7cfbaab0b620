// Stand-in for the host platform: varchar field property.
package kd.bos.entity.property;

public class VarcharProp extends TextProp {
}
