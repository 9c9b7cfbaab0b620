// Stand-in for the host platform: LicenseServiceHelper, skeleton (grp2).
package kd.bos.servicehelper.license;

public class LicenseServiceHelper {
}
