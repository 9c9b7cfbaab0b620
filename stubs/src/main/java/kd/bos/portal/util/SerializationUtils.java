// Stand-in for the host platform: SerializationUtils, skeleton (grp6).
package kd.bos.portal.util;

public class SerializationUtils {
}
