// Stand-in for the host platform: listener asked before an attachment is removed.
package kd.bos.form.control.events;

public interface BeforeAttachmentRemoveListener extends java.util.EventListener {
    default void beforeAttachmentRemove(BeforeAttachmentRemoveEvent evt) {
    }
}
