// Stand-in for the host platform: SearchEnterListener, skeleton (grp4).
package kd.bos.form.control.events;

public interface SearchEnterListener {
}
