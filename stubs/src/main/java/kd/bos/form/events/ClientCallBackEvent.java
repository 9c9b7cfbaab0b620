// Stand-in for the host platform: ClientCallBackEvent, skeleton (grp3).
package kd.bos.form.events;

public class ClientCallBackEvent {
}
