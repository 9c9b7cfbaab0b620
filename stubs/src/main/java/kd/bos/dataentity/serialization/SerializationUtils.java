// Stand-in for the host platform: SerializationUtils, skeleton (grp1).
package kd.bos.dataentity.serialization;

public class SerializationUtils {
}
