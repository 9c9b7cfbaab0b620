// Stand-in for the host platform: attachment field property.
package kd.bos.entity.property;

public class AttachmentProp extends MulBasedataProp {
    public AttachmentProp() {
        baseEntityId = "bd_attachment";
    }
}
