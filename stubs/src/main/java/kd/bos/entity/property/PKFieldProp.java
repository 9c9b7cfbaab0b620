// Stand-in for the host platform: primary key field property.
package kd.bos.entity.property;

public class PKFieldProp extends LongProp {
    public PKFieldProp() {
        primaryKey = true;
    }
}
