// Stand-in for the host platform: listener of rate controls.
package kd.bos.form.control.events;

public interface RateListener extends java.util.EventListener {
    default void update(RateEvent evt) {
    }
}
