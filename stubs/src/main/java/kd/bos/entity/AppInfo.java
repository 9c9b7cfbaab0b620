// Stand-in for the host platform: an application (id, number, name, org function).
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {
    private String id;
    private String number;
    private LocaleString name;
    private String orgFunc = "01";

    public AppInfo() {
    }

    public AppInfo(String id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = new LocaleString(name);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getOrgFunc() {
        return orgFunc;
    }

    public void setOrgFunc(String orgFunc) {
        this.orgFunc = orgFunc;
    }
}
