// Stand-in for the host platform: UserParam, skeleton (grp6).
package kd.bos.permission.model;

public class UserParam {
}
