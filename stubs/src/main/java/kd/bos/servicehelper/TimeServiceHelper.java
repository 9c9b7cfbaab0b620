// Stand-in for the host platform: TimeServiceHelper, skeleton (grp2).
package kd.bos.servicehelper;

public class TimeServiceHelper {
}
