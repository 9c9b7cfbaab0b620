// Stand-in for the host platform: AttachmentServiceHelper, skeleton (grp2).
package kd.bos.servicehelper;

public class AttachmentServiceHelper {
}
