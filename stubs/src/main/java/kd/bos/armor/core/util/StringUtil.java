// Stand-in for the host platform: StringUtil, skeleton (grp6).
package kd.bos.armor.core.util;

public class StringUtil {
}
