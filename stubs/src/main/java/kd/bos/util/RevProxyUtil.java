// Stand-in for the host platform: RevProxyUtil, skeleton (grp6).
package kd.bos.util;

public class RevProxyUtil {
}
