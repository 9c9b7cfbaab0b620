// Stand-in for the host platform: AbstractBillWebApiPlugin, skeleton (grp3).
package kd.bos.bill;

public class AbstractBillWebApiPlugin {
}
