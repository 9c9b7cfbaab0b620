// Stand-in for the host platform: UploadEvent, skeleton (grp4).
package kd.bos.form.control.events;

public class UploadEvent {
}
