// Stand-in for the host platform: listener of attachment operation buttons.
package kd.bos.form.control.events;

public interface AttachmentOperaClickListener extends java.util.EventListener {
    default void attachmentOperaClick(AttachmentOperaClickEvent evt) {
    }
}
