// Stand-in for the host platform: SearchEnterEvent, skeleton (grp4).
package kd.bos.form.control.events;

public class SearchEnterEvent {
}
