// Stand-in for the host platform: BillTypeServiceHelper, skeleton (grp2).
package kd.bos.servicehelper.billtype;

public class BillTypeServiceHelper {
}
