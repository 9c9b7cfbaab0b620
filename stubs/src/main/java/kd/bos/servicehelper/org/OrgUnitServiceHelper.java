// Stand-in for the host platform: organisation tree from stored bos_org rows (field parent).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import stubs.host.Expr;
import stubs.host.Store;

public class OrgUnitServiceHelper {
    public static final long ROOT_ORG_ID = 100000L;

    /**
     * viewType is ignored and one tree comes from each bos_org row's parent, whereas the platform
     * walks the tree of the given organisation view.
     */
    public static List<Long> getAllSubordinateOrgs(long viewType, List<Long> orgIds, boolean includeSelf) {
        Set<Long> out = new LinkedHashSet<>();
        List<Long> todo = new ArrayList<>(orgIds);
        while (!todo.isEmpty()) {
            Long cur = todo.remove(0);
            for (DynamicObject r : Store.rows("bos_org")) {
                Object parent = Store.value(r, "parent", null);
                if (parent != null && Expr.compare(parent, cur) == 0) {
                    Long id = Expr.num(r.getPkValue()).longValue();
                    if (out.add(id)) {
                        todo.add(id);
                    }
                }
            }
        }
        if (includeSelf) {
            Set<Long> all = new LinkedHashSet<>(orgIds);
            all.addAll(out);
            return new ArrayList<>(all);
        }
        out.removeAll(orgIds);
        return new ArrayList<>(out);
    }

    /** The stored org without a parent, else the usual root id. */
    public static long getRootOrgId() {
        for (DynamicObject r : Store.rows("bos_org")) {
            if (r.getDynamicObject("parent") == null) {
                return Expr.num(r.getPkValue()).longValue();
            }
        }
        return ROOT_ORG_ID;
    }
}
