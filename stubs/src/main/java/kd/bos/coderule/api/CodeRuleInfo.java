// Stand-in for the host platform: CodeRuleInfo, skeleton (grp6).
package kd.bos.coderule.api;

public class CodeRuleInfo {
}
