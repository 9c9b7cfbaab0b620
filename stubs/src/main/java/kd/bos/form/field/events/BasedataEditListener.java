// Stand-in for the host platform: BasedataEditListener, skeleton (grp4).
package kd.bos.form.field.events;

public interface BasedataEditListener {
}
