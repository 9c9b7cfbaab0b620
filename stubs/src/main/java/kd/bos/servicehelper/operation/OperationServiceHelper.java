// Stand-in for the host platform: OperationServiceHelper, skeleton (grp2).
package kd.bos.servicehelper.operation;

public class OperationServiceHelper {
}
