// Stand-in for the host platform: tree view control: nodes, focus and checked nodes kept; fires click/check/query to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final List<TreeNodeClickListener> nodeClickListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private final Set<String> checked = new LinkedHashSet<>();
    private TreeNode focus;
    private boolean multi;

    public TreeView() {
    }

    public TreeView(String key) {
        super(key);
    }

    public void addTreeNodeClickListener(TreeNodeClickListener l) {
        nodeClickListeners.add(l);
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener l) {
        checkListeners.add(l);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener l) {
        queryListeners.add(l);
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void addNodes(List<TreeNode> list) {
        nodes.addAll(list);
    }

    public void updateNode(TreeNode node) {
        for (int i = 0; i < nodes.size(); i++) {
            if (String.valueOf(nodes.get(i).getId()).equals(String.valueOf(node.getId()))) {
                nodes.set(i, node);
                return;
            }
        }
        nodes.add(node);
    }

    public void deleteAllNodes() {
        nodes.clear();
        checked.clear();
        focus = null;
    }

    public void focusNode(TreeNode node) {
        focus = node;
    }

    public void checkNodes(List<TreeNode> list) {
        for (TreeNode n : list) {
            checked.add(String.valueOf(n.getId()));
        }
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isMulti() {
        return multi;
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public TreeNode getFocus() {
        return focus;
    }

    public TreeState getTreeState() {
        Map<String, Object> f = null;
        if (focus != null) {
            f = new LinkedHashMap<>();
            f.put("id", focus.getId() == null ? null : String.valueOf(focus.getId()));
            f.put("text", focus.getText());
            f.put("parentid", focus.getParentid());
            // a node with a child list (loaded or still to load) is a parent node
            f.put("isParent", focus.getChildren() != null);
        }
        return new TreeState(f, new ArrayList<>(checked));
    }

    /** Finds a node (also among children) by id. */
    public TreeNode findNode(String id) {
        return find(nodes, id);
    }

    private static TreeNode find(List<TreeNode> list, String id) {
        if (list == null) {
            return null;
        }
        for (TreeNode n : list) {
            if (id.equals(String.valueOf(n.getId()))) {
                return n;
            }
            TreeNode c = find(n.getChildren(), id);
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    /** Driver: the user clicks a node; it gets the focus and treeNodeClick fires. */
    public void clickNode(String nodeId) {
        TreeNode n = findNode(nodeId);
        focus = n != null ? n : new TreeNode(null, nodeId, nodeId);
        TreeNodeEvent evt = new TreeNodeEvent(this, focus.getParentid(), nodeId);
        for (TreeNodeClickListener l : new ArrayList<>(nodeClickListeners)) {
            l.treeNodeClick(evt);
        }
    }

    /** Driver: the user checks/unchecks a node. */
    public void checkNode(String nodeId, boolean check) {
        if (check) {
            checked.add(nodeId);
        } else {
            checked.remove(nodeId);
        }
        TreeNode n = findNode(nodeId);
        TreeNodeCheckEvent evt = new TreeNodeCheckEvent(this, n == null ? null : n.getParentid(), nodeId, check);
        for (TreeNodeCheckListener l : new ArrayList<>(checkListeners)) {
            l.treeNodeCheck(evt);
        }
    }

    /** Driver: the user expands a node whose children are loaded on demand. */
    public void expandNode(String nodeId) {
        TreeNodeEvent evt = new TreeNodeEvent(this, null, nodeId);
        for (TreeNodeQueryListener l : new ArrayList<>(queryListeners)) {
            l.queryTreeNodeChildren(evt);
        }
    }
}
