// Stand-in for the host platform: DeleteServiceHelper, skeleton (grp2).
package kd.bos.servicehelper.operation;

public class DeleteServiceHelper {
}
