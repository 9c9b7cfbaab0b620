// Stand-in for the host platform: BillOperationStatus, skeleton (grp3).
package kd.bos.bill;

public class BillOperationStatus {
}
