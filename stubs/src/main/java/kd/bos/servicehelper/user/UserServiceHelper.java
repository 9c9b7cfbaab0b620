// Stand-in for the host platform: users (bos_user rows in the store; the current one from the request context).
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.model.UserParam;
import stubs.host.Expr;
import stubs.host.Store;

public class UserServiceHelper {
    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The current user's bos_user row (a bare row with its id when not stored). */
    public static DynamicObject getCurrentUser(String selectProperties) {
        DynamicObject r = Store.get("bos_user", getCurrentUserId());
        if (r != null) {
            return r;
        }
        DynamicObject u = Store.newObject("bos_user");
        u.set("id", getCurrentUserId());
        String name = RequestContext.get().getUserName();
        if (name != null) {
            u.set("name", name);
        }
        return u;
    }

    /** The org of the user's first department row (entryentity.dpt), else the request's org. */
    public static long getUserMainOrgId(long userId) {
        DynamicObject r = Store.get("bos_user", userId);
        if (r != null) {
            Object dpt = Store.value(r, "entryentity.dpt", null);
            if (dpt != null) {
                return Expr.num(dpt).longValue();
            }
        }
        return RequestContext.get().getOrgId();
    }

    /** Every stored org (the stand-in grants all orgs). */
    public static HasPermOrgResult getUserChangeAbleOrg(long userId, boolean includeDisabled) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject r : Store.rows("bos_org")) {
            ids.add(Expr.num(r.getPkValue()).longValue());
        }
        return new HasPermOrgResult(true, ids);
    }

    /** Creates a bos_user row from each parameter's data map (lists of maps become entry rows). */
    public static void add(List<UserParam> users) {
        for (UserParam p : users) {
            DynamicObject u = Store.newObject("bos_user");
            fill(u, p.getDataMap());
            Store.put(u);
            p.setSuccess(true);
        }
    }

    private static void fill(DynamicObject row, Map<String, Object> data) {
        if (data == null) {
            return;
        }
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object v = e.getValue();
            if (v instanceof List) {
                DynamicObjectCollection c = row.getDynamicObjectCollection(e.getKey());
                for (Object o : (List<?>) v) {
                    if (o instanceof Map) {
                        @SuppressWarnings("unchecked")
                        Map<String, Object> m = (Map<String, Object>) o;
                        fill(c.addNew(), m);
                    }
                }
            } else if (v != null) {
                row.set(e.getKey(), v);
            }
        }
    }
}
