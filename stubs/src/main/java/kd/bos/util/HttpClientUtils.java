// Stand-in for the host platform: HttpClientUtils, skeleton (grp6).
package kd.bos.util;

public class HttpClientUtils {
}
