// Stand-in for the host platform: IDataEntityType, skeleton (grp1).
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
}
