// Stand-in for the host platform: attachment panel in form metadata.
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

public class AttachmentPanelAp extends ControlAp<AttachmentPanelAp> {
    public AttachmentPanelAp() {
    }

    public AttachmentPanelAp(String key, String name) {
        setKey(key);
        setName(new LocaleString(name));
    }
}
