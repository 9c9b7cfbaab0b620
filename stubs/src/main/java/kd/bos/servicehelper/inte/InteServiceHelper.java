// Stand-in for the host platform: InteServiceHelper, skeleton (grp2).
package kd.bos.servicehelper.inte;

public class InteServiceHelper {
}
