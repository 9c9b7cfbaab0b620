// Stand-in for the host platform: BeforeF7SelectListener, skeleton (grp4).
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
}
