// Stand-in for the host platform: AttachmentDto, skeleton (grp2).
package kd.bos.servicehelper;

public class AttachmentDto {
}
