// Stand-in for the host platform: type of a whole bill/basedata entity (the head).
package kd.bos.entity;

public class MainEntityType extends EntityType {
    protected String appId;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
