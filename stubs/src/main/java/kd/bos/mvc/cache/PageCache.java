// Stand-in for the host platform: PageCache, skeleton (grp4).
package kd.bos.mvc.cache;

public class PageCache {
}
