// Stand-in for the host platform: function groups and types offered to a formula editor.
package kd.bos.entity.function;

import java.util.ArrayList;
import java.util.List;

public class FunctionTypes {
    private final List<Object> functionGroups = new ArrayList<>();
    private final List<Object> functionTypes = new ArrayList<>();

    public static FunctionTypes getCommonFuncs() {
        FunctionTypes t = new FunctionTypes();
        for (String f : new String[]{"ABS", "ROUND", "CONCAT", "UPPER", "LOWER", "SUBSTR", "ISNULL", "YEAR", "MONTH", "DAY"}) {
            t.functionTypes.add(f);
        }
        t.functionGroups.add("common");
        return t;
    }

    public List<Object> getFunctionGroups() {
        return functionGroups;
    }

    public List<Object> getFunctionTypes() {
        return functionTypes;
    }

    public static String serializeToXML(FunctionTypes types) {
        StringBuilder sb = new StringBuilder("<FunctionTypes>");
        for (Object g : types.functionGroups) {
            sb.append("<FunctionGroup>").append(g).append("</FunctionGroup>");
        }
        for (Object f : types.functionTypes) {
            sb.append("<FunctionType>").append(f).append("</FunctionType>");
        }
        return sb.append("</FunctionTypes>").toString();
    }
}
