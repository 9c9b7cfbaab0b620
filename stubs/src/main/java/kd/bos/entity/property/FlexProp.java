// Stand-in for the host platform: flex (dimension) field property.
package kd.bos.entity.property;

public class FlexProp extends BasedataProp {
}
