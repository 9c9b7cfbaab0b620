// Stand-in for the host platform: node of a tree view (id, parent id, text, children).
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements Serializable {
    private String parentid;
    private String id;
    private String text;
    private Object data;
    private boolean isOpened;
    private boolean disabled;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public void setParentid(String parentid) {
        this.parentid = parentid;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public boolean getIsOpened() {
        return isOpened;
    }

    public void setIsOpened(boolean isOpened) {
        this.isOpened = isOpened;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.addAll(nodes);
    }

    /** Ids from this node down to the node with the given id (empty when absent). */
    public List<String> getChildPath(String nodeId) {
        List<String> path = new ArrayList<>();
        if (nodeId == null) {
            return path;
        }
        if (nodeId.equals(id)) {
            path.add(id);
            return path;
        }
        if (children != null) {
            for (TreeNode c : children) {
                List<String> sub = c.getChildPath(nodeId);
                if (!sub.isEmpty()) {
                    path.add(id);
                    path.addAll(sub);
                    return path;
                }
            }
        }
        return path;
    }

    /** Removes the node with the given id (and its subtree) below this node; returns this node. */
    public TreeNode deleteChildNode(String nodeId) {
        if (children != null) {
            children.removeIf(c -> nodeId != null && nodeId.equals(c.getId()));
            for (TreeNode c : children) {
                c.deleteChildNode(nodeId);
            }
        }
        return this;
    }

    public TreeNode getTreeNode(String nodeId) {
        return getTreeNode(nodeId, Integer.MAX_VALUE);
    }

    /** Finds the node with the given id in this subtree, searching at most maxLevel levels down. */
    public TreeNode getTreeNode(String nodeId, int maxLevel) {
        if (nodeId == null) {
            return null;
        }
        if (nodeId.equals(id)) {
            return this;
        }
        if (maxLevel <= 0 || children == null) {
            return null;
        }
        for (TreeNode c : children) {
            TreeNode f = c.getTreeNode(nodeId, maxLevel - 1);
            if (f != null) {
                return f;
            }
        }
        return null;
    }
}
