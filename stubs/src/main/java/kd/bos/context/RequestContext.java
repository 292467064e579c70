// Stand-in for the platform's request context: one fixed tenant and account.
package kd.bos.context;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();

    public static RequestContext get() {
        return CURRENT;
    }

    public String getTenantId() {
        return "isc_tenant";
    }

    public String getAccountId() {
        return "isc_account";
    }
}
