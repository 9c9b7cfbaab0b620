// Stand-in for the host platform: BillListHyperLinkClickEvent, skeleton (grp3).
package kd.bos.form.events;

public class BillListHyperLinkClickEvent {
}
