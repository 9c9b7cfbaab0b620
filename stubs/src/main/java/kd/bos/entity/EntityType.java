// Stand-in for the host platform: EntityType, skeleton (grp1).
package kd.bos.entity;

public class EntityType {
}
