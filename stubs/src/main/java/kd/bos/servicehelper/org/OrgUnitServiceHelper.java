// Stand-in for the host platform: OrgUnitServiceHelper, skeleton (grp2).
package kd.bos.servicehelper.org;

public class OrgUnitServiceHelper {
}
