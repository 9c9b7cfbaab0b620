// Stand-in for the host platform: SystemParamServiceHelper, skeleton (grp2).
package kd.bos.servicehelper.parameter;

public class SystemParamServiceHelper {
}
