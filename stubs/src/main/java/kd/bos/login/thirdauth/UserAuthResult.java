// Stand-in for the host platform: UserAuthResult, skeleton (grp6).
package kd.bos.login.thirdauth;

public class UserAuthResult {
}
