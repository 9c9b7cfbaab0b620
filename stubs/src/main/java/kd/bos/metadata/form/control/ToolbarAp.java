// Stand-in for the host platform: toolbar in form metadata (its items are the buttons).
package kd.bos.metadata.form.control;

import kd.bos.metadata.form.container.ContainerAp;

public class ToolbarAp extends ContainerAp<ToolbarAp> {
    public ToolbarAp() {
    }

    public ToolbarAp(String key) {
        setKey(key);
    }
}
