// Stand-in for the host platform: IDataEntityBase, skeleton (grp1).
package kd.bos.dataentity.entity;

public interface IDataEntityBase {
}
