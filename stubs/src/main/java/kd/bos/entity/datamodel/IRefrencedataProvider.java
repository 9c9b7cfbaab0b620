// Stand-in for the host platform: IRefrencedataProvider, skeleton (grp3).
package kd.bos.entity.datamodel;

public interface IRefrencedataProvider {
}
