// Stand-in for the host platform: EntityMetadata, skeleton (grp6).
package kd.bos.metadata.entity;

public class EntityMetadata {
}
