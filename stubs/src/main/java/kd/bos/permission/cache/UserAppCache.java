// Stand-in for the host platform: UserAppCache, skeleton (grp6).
package kd.bos.permission.cache;

public class UserAppCache {
}
