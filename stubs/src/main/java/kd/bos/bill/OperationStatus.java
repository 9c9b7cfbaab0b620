// Stand-in for the host platform: OperationStatus, skeleton (grp3).
package kd.bos.bill;

public class OperationStatus {
}
