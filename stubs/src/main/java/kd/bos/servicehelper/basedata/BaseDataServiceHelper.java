// Stand-in for the host platform: basedata services (org assignment, control strategy, exchange rates, unit conversion).
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.basedata.AssignQueryResponse;
import kd.bos.entity.basedata.BaseDataResponse;
import kd.bos.entity.basedata.CancelAssignResult;
import kd.bos.orm.query.QFilter;
import stubs.host.Expr;
import stubs.host.Store;

public class BaseDataServiceHelper {
    /** entity -> data id -> orgs the data is assigned to */
    private static final Map<String, Map<Long, Set<Long>>> ASSIGNED = new HashMap<>();

    private static synchronized Set<Long> orgsOf(String entity, Long dataId) {
        return ASSIGNED.computeIfAbsent(entity, k -> new HashMap<>()).computeIfAbsent(dataId, k -> new LinkedHashSet<>());
    }

    public static BaseDataResponse assign(String entityType, Long createOrgId, String bdType, Set<Long> dataIds,
            Set<Long> orgIds) {
        for (Long d : dataIds) {
            orgsOf(entityType, d).addAll(orgIds);
        }
        return new BaseDataResponse(true, null);
    }

    public static List<CancelAssignResult> cancelAssign(String entityType, Set<Long> dataIds, Set<Long> orgIds) {
        List<CancelAssignResult> out = new ArrayList<>();
        for (Long d : dataIds) {
            orgsOf(entityType, d).removeAll(orgIds);
            out.add(new CancelAssignResult(d, true, null));
        }
        return out;
    }

    public static AssignQueryResponse assignQueryByData(Collection<Long> dataIds, String entityType, Long createOrgId,
            String bdType) {
        AssignQueryResponse r = new AssignQueryResponse();
        Map<Long, List<Long>> data = new HashMap<>();
        for (Long d : dataIds) {
            data.put(d, new ArrayList<>(orgsOf(entityType, d)));
        }
        r.setData(data);
        r.setSuccess(true);
        return r;
    }

    /** Control strategy of an entity for an org: a stored bd_ctrlstrategy row (entity, org, ctrlstrategy), else "5" (shared). */
    public static String getBdCtrlStrgy(String entityType, String orgId) {
        for (DynamicObject r : Store.rows("bd_ctrlstrategy")) {
            if (entityType.equals(r.getString("entity")) && (orgId == null
                    || Expr.compare(Store.value(r, "org", null), orgId) == 0 || r.get("org") == null)) {
                return r.getString("ctrlstrategy");
            }
        }
        return "5";
    }

    /** Data an org may use: data without a creating org, created by the org, or assigned to it. */
    public static QFilter getBaseDataFilter(String entityType, Long orgId) {
        List<Long> assigned = new ArrayList<>();
        synchronized (BaseDataServiceHelper.class) {
            Map<Long, Set<Long>> m = ASSIGNED.get(entityType);
            if (m != null) {
                for (Map.Entry<Long, Set<Long>> e : m.entrySet()) {
                    if (e.getValue().contains(orgId)) {
                        assigned.add(e.getKey());
                    }
                }
            }
        }
        QFilter f = new QFilter("createorg", "=", 0L);
        f.or(new QFilter("createorg", "=", orgId));
        f.or(new QFilter("id", "in", assigned));
        return f;
    }

    /**
     * Rate from a stored bd_exrate_tree row (exctable, orgcur, cur, excval, effectdate) in force on the date;
     * 1 for the same currency, null when none.
     */
    public static BigDecimal getExchangeRate(Long exRateTableId, Long sourceCurrencyId, Long targetCurrencyId,
            Date date) {
        if (sourceCurrencyId != null && sourceCurrencyId.equals(targetCurrencyId)) {
            return BigDecimal.ONE;
        }
        DynamicObject best = null;
        for (DynamicObject r : Store.rows("bd_exrate_tree")) {
            if (Expr.compare(r.get("exctable"), exRateTableId) != 0 || Expr.compare(r.get("orgcur"), sourceCurrencyId) != 0
                    || Expr.compare(r.get("cur"), targetCurrencyId) != 0) {
                continue;
            }
            Date eff = r.getDate("effectdate");
            Date exp = r.getDate("expirydate");
            if (date != null && (eff != null && eff.after(date) || exp != null && exp.before(date))) {
                continue;
            }
            if (best == null || eff != null && (best.getDate("effectdate") == null || eff.after(best.getDate("effectdate")))) {
                best = r;
            }
        }
        return best == null ? null : best.getBigDecimal("excval");
    }

    /**
     * Unit conversion from a stored bd_measureunitconv row (material or none, measureunit, desmuid, numerator,
     * denominator); 1:1 for the same unit, null when none.
     */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        if (srcUnitId != null && srcUnitId.equals(desUnitId)) {
            DynamicObject o = Store.newObject("bd_measureunitconv");
            o.set("numerator", 1);
            o.set("denominator", 1);
            return o;
        }
        DynamicObject general = null;
        for (DynamicObject r : Store.rows("bd_measureunitconv")) {
            if (Expr.compare(r.get("measureunit"), srcUnitId) != 0 || Expr.compare(r.get("desmuid"), desUnitId) != 0) {
                continue;
            }
            Object m = r.get("material");
            if (m != null && Expr.compare(m, materialId) == 0) {
                return r;
            }
            if (m == null || Expr.compare(m, 0L) == 0) {
                general = r;
            }
        }
        return general;
    }
}
