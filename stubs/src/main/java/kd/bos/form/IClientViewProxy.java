// Stand-in for the host platform: sends client actions of a view (recorded by the stand-in).
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);

    void removeAction(String action);

    void setEntryProperty(String key, String property, Object value);

    void invokeControlMethod(String key, String method, Object... args);
}
