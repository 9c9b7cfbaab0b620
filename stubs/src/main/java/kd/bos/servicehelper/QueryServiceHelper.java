// Stand-in for the host platform: QueryServiceHelper, skeleton (grp2).
package kd.bos.servicehelper;

public class QueryServiceHelper {
}
