// Stand-in for the host platform: IAppCache, skeleton (grp1).
package kd.bos.entity.cache;

public interface IAppCache {
}
