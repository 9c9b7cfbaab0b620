// Stand-in for the host platform: UserProperType, skeleton (grp6).
package kd.bos.login.thirdauth;

public class UserProperType {
}
