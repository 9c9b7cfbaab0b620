// Stand-in for the host platform: StringUtils, skeleton (grp1).
package kd.bos.dataentity.utils;

public class StringUtils {
}
