// Stand-in for the host platform: HyperLinkClickEvent, skeleton (grp3).
package kd.bos.form.events;

public class HyperLinkClickEvent {
}
