// Stand-in for the host platform: amount field property (controlled by a currency field).
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
    protected String controlPropName = "currency";

    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }
}
