// Stand-in for the host platform: UrlService, skeleton (grp6).
package kd.bos.url;

public class UrlService {
}
