// Stand-in for the host platform: ClosedCallBackEvent, skeleton (grp3).
package kd.bos.form.events;

public class ClosedCallBackEvent {
}
