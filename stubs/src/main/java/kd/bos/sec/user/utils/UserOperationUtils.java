// Stand-in for the host platform: UserOperationUtils, skeleton (grp6).
package kd.bos.sec.user.utils;

public class UserOperationUtils {
}
