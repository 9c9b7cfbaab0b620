// Stand-in for the host platform: multi-select combo field property (values joined by commas).
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
    @Override
    public String getItemByName(String value) {
        if (value == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String v : value.split(",")) {
            if (v.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(super.getItemByName(v));
        }
        return sb.toString();
    }
}
