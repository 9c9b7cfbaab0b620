// Stand-in for the host platform: builds the property tree of an entity (root = entity, children = fields and entries).
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;

public class FormTreeBuilder {
    /**
     * Root node: id = entity name. Header fields are its children (id = field key); each entry is a child
     * node (id = entry name) holding the entry's fields (id = key, or "entry.key" with the prefix option).
     */
    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode("", type.getName(), text(type.getDisplayName(), type.getName()));
        addChildren(root, type, null, option);
        return root;
    }

    private static void addChildren(TreeNode node, IDataEntityType type, String entryKey, PropTreeBuildOption option) {
        String prefix = entryKey != null && option.isIncludeEntryEntityAsKeyPrefix() ? entryKey + "." : "";
        if (option.isIncludePKField() && type.getProperties().get("id") == null) {
            node.addChild(new TreeNode(node.getId(), prefix + "id", "id"));
        }
        for (IDataEntityProperty p : new ArrayList<>(type.getProperties())) {
            if (p instanceof DynamicCollectionProperty) {
                IDataEntityType itemType = ((DynamicCollectionProperty) p).getItemType();
                if (option.isIncludeChildEntity() && itemType != null) {
                    TreeNode entry = new TreeNode(node.getId(), p.getName(), text(p.getDisplayName(), p.getName()));
                    addChildren(entry, itemType, p.getName(), option);
                    node.addChild(entry);
                }
                continue;
            }
            boolean pk = "id".equals(p.getName());
            if (pk ? !option.isIncludePKField() : !option.matches(p)) {
                continue;
            }
            node.addChild(new TreeNode(node.getId(), prefix + p.getName(), text(p.getDisplayName(), p.getName())));
        }
    }

    private static String text(LocaleString name, String fallback) {
        return name == null || name.getLocaleValue() == null ? fallback : name.getLocaleValue();
    }
}
