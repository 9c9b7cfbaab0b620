// Stand-in for the host platform: extra operation button of an attachment panel.
package kd.bos.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class AttachBtnOption {
    private String key;
    private LocaleString name;

    public AttachBtnOption(String key, LocaleString name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public LocaleString getName() {
        return name;
    }
}
