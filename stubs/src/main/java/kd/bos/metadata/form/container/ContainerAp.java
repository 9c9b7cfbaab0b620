// Stand-in for the host platform: a container in form metadata holding child controls.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.form.ControlAp;

public class ContainerAp<T> extends ControlAp<T> {
    private final List<ControlAp<?>> items = new ArrayList<>();

    public List<ControlAp<?>> getItems() {
        return items;
    }

    public ContainerAp<T> add(ControlAp<?>... children) {
        for (ControlAp<?> c : children) {
            c.setParentId(getId());
            items.add(c);
        }
        return this;
    }
}
