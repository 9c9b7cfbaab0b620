// Stand-in for the host platform: the rule tree shown by the convert-rule designer (from stubs.host.Metadata).
package kd.bos.designer.ctbotp;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.ctbotp.CtRuleTreeNode;
import stubs.host.Metadata;

public class CtRuleCacheHelper {
    public static CtRuleTreeNode getRootRuleNode(AbstractFormPlugin plugin) {
        return Metadata.ctRuleTree();
    }
}
