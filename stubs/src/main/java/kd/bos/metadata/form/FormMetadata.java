// Stand-in for the host platform: runtime form metadata (name and the form's controls).
package kd.bos.metadata.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;

public class FormMetadata extends AbstractMetadata {
    private final List<ControlAp<?>> items = new ArrayList<>();

    /** All controls of the form, containers before their children. */
    public List<ControlAp<?>> getItems() {
        return items;
    }
}
