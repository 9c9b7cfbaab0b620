// Stand-in for the host platform: EncreptSessionUtils, skeleton (grp6).
package kd.bos.session;

public class EncreptSessionUtils {
}
