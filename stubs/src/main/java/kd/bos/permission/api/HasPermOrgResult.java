// Stand-in for the host platform: HasPermOrgResult, skeleton (grp6).
package kd.bos.permission.api;

public class HasPermOrgResult {
}
