// Stand-in for the host platform: IDataModel, skeleton (grp3).
package kd.bos.entity.datamodel;

public interface IDataModel {
}
