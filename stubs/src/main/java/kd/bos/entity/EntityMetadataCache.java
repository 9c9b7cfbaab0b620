// Stand-in for the host platform: EntityMetadataCache, skeleton (grp1).
package kd.bos.entity;

public class EntityMetadataCache {
}
