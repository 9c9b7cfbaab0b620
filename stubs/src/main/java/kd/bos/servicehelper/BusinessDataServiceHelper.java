// Stand-in for the host platform: BusinessDataServiceHelper, skeleton (grp2).
package kd.bos.servicehelper;

public class BusinessDataServiceHelper {
}
