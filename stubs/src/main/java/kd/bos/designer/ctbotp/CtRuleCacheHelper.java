// Stand-in for the host platform: CtRuleCacheHelper, skeleton (grp6).
package kd.bos.designer.ctbotp;

public class CtRuleCacheHelper {
}
