// Stand-in for the host platform: BillShowParameter, skeleton (grp3).
package kd.bos.bill;

public class BillShowParameter {
}
