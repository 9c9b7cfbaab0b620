// Stand-in for the host platform: AbstractBillPlugIn, skeleton (grp3).
package kd.bos.bill;

public class AbstractBillPlugIn {
}
