// Stand-in for the host platform: UserConfigServiceHelper, skeleton (grp2).
package kd.bos.servicehelper.user;

public class UserConfigServiceHelper {
}
