// Stand-in for the host platform: split container: panel collapse/hide state kept.
package kd.bos.form.control;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.container.Container;

public class SplitContainer extends Container {
    private final Map<String, Boolean> collapsed = new LinkedHashMap<>();

    public SplitContainer() {
    }

    public SplitContainer(String key) {
        super(key);
    }

    public void setCollapse(String panelKey, boolean collapse) {
        collapsed.put(panelKey, collapse);
    }

    public void hidePanel(SplitDirection direction, boolean hide) {
        collapsed.put(direction.name(), hide);
        if (view instanceof stubs.host.FormView) {
            ((stubs.host.FormView) view).record("hidePanel " + key + " " + direction.name() + " " + hide);
        }
    }

    public void changeFlexStatus(SplitDirection direction, boolean hide) {
        collapsed.put(direction.name(), hide);
    }

    public Map<String, Boolean> getCollapsed() {
        return collapsed;
    }
}
