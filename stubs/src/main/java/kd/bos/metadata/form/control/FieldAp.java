// Stand-in for the host platform: field control in form metadata.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

public class FieldAp extends ControlAp<FieldAp> {
    public FieldAp() {
    }

    public FieldAp(String key, LocaleString name) {
        setKey(key);
        setName(name);
    }
}
