// Stand-in for the host platform: EntityItem, skeleton (grp6).
package kd.bos.metadata.entity;

public class EntityItem {
}
