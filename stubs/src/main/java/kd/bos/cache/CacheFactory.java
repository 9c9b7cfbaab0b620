// Stand-in for the host platform: CacheFactory, skeleton (grp6).
package kd.bos.cache;

public class CacheFactory {
}
