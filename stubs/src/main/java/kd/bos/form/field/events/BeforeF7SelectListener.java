// Stand-in for the host platform: listener asked before a basedata field's F7 list opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener extends java.util.EventListener {
    void beforeF7Select(BeforeF7SelectEvent evt);
}
