// Stand-in for the host platform: StringUtils, skeleton (grp6).
package kd.bos.util;

public class StringUtils {
}
