// Stand-in for the host platform: UserMenuCache, skeleton (grp6).
package kd.bos.permission.cache;

public class UserMenuCache {
}
