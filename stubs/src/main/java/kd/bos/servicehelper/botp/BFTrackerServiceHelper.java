// Stand-in for the host platform: BFTrackerServiceHelper, skeleton (grp2).
package kd.bos.servicehelper.botp;

public class BFTrackerServiceHelper {
}
