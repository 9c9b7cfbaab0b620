// Stand-in for the host platform: DispatchServiceHelper, skeleton (grp2).
package kd.bos.servicehelper;

public class DispatchServiceHelper {
}
