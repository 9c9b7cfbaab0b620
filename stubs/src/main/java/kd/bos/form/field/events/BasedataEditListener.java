// Stand-in for the host platform: listener of basedata field binding.
package kd.bos.form.field.events;

public interface BasedataEditListener extends java.util.EventListener {
    default void afterBindingData(AfterBindingDataEvent evt) {
    }
}
