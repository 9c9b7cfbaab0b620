// Stand-in for the host platform: one step of a wizard.
package kd.bos.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class StepsOption {
    private LocaleString title;
    private LocaleString description;
    private String status;
    private String icon;

    public StepsOption() {
    }

    public StepsOption(LocaleString title, LocaleString description, String status) {
        this.title = title;
        this.description = description;
        this.status = status;
    }

    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    @Override
    public String toString() {
        return title + "(" + status + ")";
    }
}
