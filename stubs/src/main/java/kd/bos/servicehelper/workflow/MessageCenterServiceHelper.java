// Stand-in for the host platform: MessageCenterServiceHelper, skeleton (grp2).
package kd.bos.servicehelper.workflow;

public class MessageCenterServiceHelper {
}
