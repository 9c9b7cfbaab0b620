// Stand-in for the host platform: the current request's context (user, org, tenant, account).
package kd.bos.context;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final ThreadLocal<RequestContext> LOCAL = new ThreadLocal<>();
    private static RequestContext shared = new RequestContext();

    private String userId = "1";
    private String userName = "user";
    private long orgId = 1L;
    private String tenantId = "tenant";
    private String accountId = "account";
    private String userAgent = "stand-in";

    public RequestContext() {
    }

    /** The current context: the one set on this thread, else the shared one the driver configures. */
    public static RequestContext get() {
        RequestContext rc = LOCAL.get();
        return rc != null ? rc : shared;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    public static void set(RequestContext rc) {
        if (rc == null || rc == shared) {
            LOCAL.remove();
        } else {
            LOCAL.set(rc);
        }
    }

    /** Driver: replace the shared context seen by every thread without its own. */
    public static void setShared(RequestContext rc) {
        shared = rc != null ? rc : new RequestContext();
        LOCAL.remove();
    }

    public RequestContext copy() {
        RequestContext rc = new RequestContext();
        rc.userId = userId;
        rc.userName = userName;
        rc.orgId = orgId;
        rc.tenantId = tenantId;
        rc.accountId = accountId;
        rc.userAgent = userAgent;
        return rc;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public long getCurrUserId() {
        return userId == null || userId.isEmpty() ? 0L : Long.parseLong(userId);
    }

    public void setCurrUserId(long id) {
        this.userId = String.valueOf(id);
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public Lang getLang() {
        return Lang.get();
    }
}
