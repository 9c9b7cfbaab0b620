// Stand-in for the host platform: AttachmentProp, skeleton (grp1).
package kd.bos.entity.property;

public class AttachmentProp {
}
