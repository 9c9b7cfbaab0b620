// Stand-in for the host platform: a node of the convert-rule tree (rule id, name, deleted flag, children).
package kd.bos.metadata.ctbotp;

import java.util.ArrayList;
import java.util.List;

public class CtRuleTreeNode {
    private String id;
    private String name;
    private boolean deleted;
    private final List<CtRuleTreeNode> children = new ArrayList<>();

    public CtRuleTreeNode(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public List<CtRuleTreeNode> getChildren() {
        return children;
    }

    public CtRuleTreeNode addChild(CtRuleTreeNode child) {
        children.add(child);
        return this;
    }

    /** All descendants (not this node), depth first. */
    public List<CtRuleTreeNode> mergeAllChildren() {
        List<CtRuleTreeNode> all = new ArrayList<>();
        for (CtRuleTreeNode c : children) {
            all.add(c);
            all.addAll(c.mergeAllChildren());
        }
        return all;
    }
}
