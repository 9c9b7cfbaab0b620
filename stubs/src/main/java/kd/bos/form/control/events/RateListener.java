// Stand-in for the host platform: RateListener, skeleton (grp4).
package kd.bos.form.control.events;

public interface RateListener {
}
