// Stand-in for the host platform: MessageBoxClosedEvent, skeleton (grp3).
package kd.bos.form.events;

public class MessageBoxClosedEvent {
}
