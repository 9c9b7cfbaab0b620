// Stand-in for the host platform: EntityTypeUtil, skeleton (grp1).
package kd.bos.entity;

public class EntityTypeUtil {
}
