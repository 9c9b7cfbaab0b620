// Stand-in for the host platform: UserServiceHelper, skeleton (grp2).
package kd.bos.servicehelper.user;

public class UserServiceHelper {
}
