// Stand-in for the host platform: CollectionUtil, skeleton (grp6).
package kd.bos.ais.util;

public class CollectionUtil {
}
