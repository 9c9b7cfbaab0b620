// Stand-in for the host platform: AdminUserCache, skeleton (grp6).
package kd.bos.permission.cache;

public class AdminUserCache {
}
