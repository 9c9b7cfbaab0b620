// Stand-in for the host platform: CodeRuleServiceHelper, skeleton (grp2).
package kd.bos.servicehelper.coderule;

public class CodeRuleServiceHelper {
}
