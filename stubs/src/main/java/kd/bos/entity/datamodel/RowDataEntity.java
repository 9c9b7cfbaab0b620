// Stand-in for the host platform: RowDataEntity, skeleton (grp3).
package kd.bos.entity.datamodel;

public class RowDataEntity {
}
