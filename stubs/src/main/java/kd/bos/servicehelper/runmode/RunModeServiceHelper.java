// Stand-in for the host platform: RunModeServiceHelper, skeleton (grp2).
package kd.bos.servicehelper.runmode;

public class RunModeServiceHelper {
}
