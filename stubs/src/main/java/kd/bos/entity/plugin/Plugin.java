// Stand-in for the host platform: a plug-in registration (class name, enabled flag) in form metadata.
package kd.bos.entity.plugin;

public class Plugin {
    private String className;
    private boolean enabled = true;
    private String description;

    public Plugin() {
    }

    public Plugin(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
