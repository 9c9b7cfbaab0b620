// Stand-in for the host platform: state of a tree view (focus node, checked nodes).
package kd.bos.form.control;

import java.util.List;
import java.util.Map;

public class TreeState {
    private final Map<String, Object> focusNode;
    private final List<String> checkedNodeIds;

    public TreeState(Map<String, Object> focusNode, List<String> checkedNodeIds) {
        this.focusNode = focusNode;
        this.checkedNodeIds = checkedNodeIds;
    }

    public Map<String, Object> getFocusNode() {
        return focusNode;
    }

    public String getFocusNodeId() {
        return focusNode == null ? null : (String) focusNode.get("id");
    }

    public List<String> getCheckedNodeIds() {
        return checkedNodeIds;
    }
}
