// Stand-in for the host platform: AppCache, skeleton (grp1).
package kd.bos.entity.cache;

public class AppCache {
}
