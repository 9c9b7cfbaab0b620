// Stand-in for the host platform: DynamicObjectUtils, skeleton (grp6).
package kd.bos.org.utils;

public class DynamicObjectUtils {
}
