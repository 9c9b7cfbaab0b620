// Stand-in for the host platform: TempFileCache, skeleton (grp6).
package kd.bos.cache;

public class TempFileCache {
}
