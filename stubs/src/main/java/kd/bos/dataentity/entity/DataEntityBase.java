// Stand-in for the host platform: DataEntityBase, skeleton (grp1).
package kd.bos.dataentity.entity;

public class DataEntityBase {
}
