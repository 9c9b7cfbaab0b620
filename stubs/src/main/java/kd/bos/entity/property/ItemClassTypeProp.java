// Stand-in for the host platform: ItemClassTypeProp, skeleton (grp1).
package kd.bos.entity.property;

public class ItemClassTypeProp {
}
