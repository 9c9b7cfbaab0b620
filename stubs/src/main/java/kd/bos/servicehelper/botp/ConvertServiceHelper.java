// Stand-in for the host platform: ConvertServiceHelper, skeleton (grp2).
package kd.bos.servicehelper.botp;

public class ConvertServiceHelper {
}
