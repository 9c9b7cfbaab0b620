// Stand-in for the host platform: HyperLinkClickListener, skeleton (grp3).
package kd.bos.form.events;

public interface HyperLinkClickListener {
}
