// Stand-in for the host platform: BillModel, skeleton (grp4).
package kd.bos.mvc.bill;

public class BillModel {
}
