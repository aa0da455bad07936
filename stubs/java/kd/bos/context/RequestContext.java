// Stand-in for the form platform: the login's user and org (the host's login command).
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId;
    private long orgId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public long getOrgId() {
        return orgId;
    }

    /**
     * The address the client's request came from (an import that appends entry rows names
     * "appendentryrows"); the host's requests come from no client address: null.
     */
    public String getClientUrl() {
        return null;
    }

    public void login(long userId, long orgId) {
        this.currUserId = userId;
        this.orgId = orgId;
    }
}
