// Stand-in for the host platform: ExtendedDataEntity, skeleton (grp1).
package kd.bos.entity;

public class ExtendedDataEntity {
}
