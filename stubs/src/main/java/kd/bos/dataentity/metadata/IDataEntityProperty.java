// Stand-in for the host platform: IDataEntityProperty, skeleton (grp1).
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
}
