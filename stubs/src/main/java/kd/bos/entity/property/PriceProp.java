// Stand-in for the host platform: price field property (controlled by a currency field).
package kd.bos.entity.property;

public class PriceProp extends DecimalProp {
    protected String controlPropName = "currency";

    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }
}
