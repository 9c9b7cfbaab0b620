// Stand-in for the host platform: ProgressEvent, skeleton (grp4).
package kd.bos.form.control.events;

public class ProgressEvent {
}
