// Stand-in for the host platform: AppInfo, skeleton (grp1).
package kd.bos.entity;

public class AppInfo {
}
