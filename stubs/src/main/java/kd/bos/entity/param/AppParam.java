// Stand-in for the host platform: key of an application parameter set (app and org).
package kd.bos.entity.param;

public class AppParam {
    private String appId;
    private Long orgId;
    private String viewType = "08";

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }
}
