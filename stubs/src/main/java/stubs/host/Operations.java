// Stand-in for the host platform: runs an operation with its registered plug-ins, validators and save.
package stubs.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Operation runner. Order: onPreparePropertys, onAddValidators (after the built-in status validator),
 * validators' validate (a bill with an error is dropped and the others go on; an error naming no bill stops the run),
 * beforeExecuteOperationTransaction (may cancel), beginOperationTransaction, persist (save saves the rows;
 * submit/audit/unsubmit/unaudit/enable/disable save the new status and the other fields set on the rows; delete deletes
 * them; chargeoff saves the charged-off copies; other keys persist nothing), endOperationTransaction,
 * afterExecuteOperationTransaction. Exceptions thrown by plug-ins propagate to the caller; one thrown in
 * beginOperationTransaction, the persist or endOperationTransaction first rolls the store back, as the host's transaction does.
 */
public final class Operations {
    public static final String MISSING = "数据已不存在，请刷新页面。";

    private static final Map<String, List<String>> PLUGINS = new LinkedHashMap<>();
    private static final Map<String, String> TYPES = new HashMap<>();
    private static final Map<String, Object[]> CHARGEOFFS = new HashMap<>();
    private static final List<String> LOG = new ArrayList<>();

    private Operations() {
    }

    /** Adds plug-in classes (by name, run in the given order) to an entity's operation; a validator class is run as the operation's validator. */
    public static synchronized void register(String entity, String opKey, String... pluginClassNames) {
        List<String> list = PLUGINS.computeIfAbsent(entity + "|" + opKey, k -> new ArrayList<>());
        for (String n : pluginClassNames) {
            list.add(n);
        }
    }

    /** Declares what a custom operation key does (save, submit, audit, unsubmit, unaudit, delete, enable, disable, or anything else = nothing). */
    public static synchronized void type(String entity, String opKey, String opType) {
        TYPES.put(entity + "|" + opKey, opType);
    }

    /**
     * Declares a charge-off operation as the host's metadata of the entity describes it: it saves a copy of each row
     * whose srcIdField holds that row's id and whose fields take the given values; the rows' keys are its success ids.
     */
    public static synchronized void chargeoff(String entity, String opKey, String srcIdField, Map<String, Object> values) {
        TYPES.put(entity + "|" + opKey, "chargeoff");
        CHARGEOFFS.put(entity + "|" + opKey, new Object[] {srcIdField, new LinkedHashMap<>(values)});
    }

    /** Keys of the operations registered (or typed) for an entity, in registration order. */
    public static synchronized List<String> keys(String entity) {
        java.util.Set<String> keys = new java.util.LinkedHashSet<>();
        for (String k : PLUGINS.keySet()) {
            if (k.startsWith(entity + "|")) {
                keys.add(k.substring(entity.length() + 1));
            }
        }
        for (String k : TYPES.keySet()) {
            if (k.startsWith(entity + "|")) {
                keys.add(k.substring(entity.length() + 1));
            }
        }
        return new ArrayList<>(keys);
    }

    public static synchronized List<String> plugins(String entity, String opKey) {
        List<String> list = PLUGINS.get(entity + "|" + opKey);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /** Lines "opKey entity [pks]: ok | failed: message" of every operation run, in order. */
    public static synchronized List<String> log() {
        return new ArrayList<>(LOG);
    }

    public static synchronized void clear() {
        PLUGINS.clear();
        TYPES.clear();
        CHARGEOFFS.clear();
        LOG.clear();
    }

    public static String opType(String entity, String opKey) {
        String t;
        synchronized (Operations.class) {
            t = TYPES.get(entity + "|" + opKey);
        }
        return t != null ? t : opKey;
    }

    /** Runs the operation on bills loaded from the store by primary key; missing bills fail the run. */
    public static OperationResult execute(String opKey, String entity, Object[] pks, OperateOption option) {
        if (pks instanceof DynamicObject[]) {
            return execute(opKey, entity, (DynamicObject[]) pks, option);
        }
        List<DynamicObject> rows = new ArrayList<>();
        OperationResult missing = newResult(opKey);
        for (Object pk : pks == null ? new Object[0] : pks) {
            DynamicObject row = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, entity);
            if (row == null) {
                addError(missing, pk, MISSING, ErrorLevel.Error);
            } else {
                rows.add(row);
            }
        }
        if (!missing.getAllErrorOrValidateInfo().isEmpty()) {
            return fail(missing, entity, java.util.Arrays.asList(pks));
        }
        return execute(opKey, entity, rows.toArray(new DynamicObject[0]), option);
    }

    public static OperationResult execute(String opKey, String entity, DynamicObject[] data, OperateOption option) {
        DynamicObject[] rows = data == null ? new DynamicObject[0] : data;
        OperateOption opt = option != null ? option : OperateOption.create();
        OperationResult result = newResult(opKey);
        result.setBillCount(rows.length);
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, Object> meta = new HashMap<>();
        meta.put("key", opKey);
        meta.put("type", opType(entity, opKey));
        meta.put("entity", entity);

        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        // validators bound to the operation in the metadata (registered by class name like plug-ins)
        List<AbstractValidator> bound = new ArrayList<>();
        for (String name : plugins(entity, opKey)) {
            Object o = newInstance(name);
            if (o instanceof AbstractValidator) {
                bound.add((AbstractValidator) o);
                continue;
            }
            AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) o;
            p.setContext(type, meta, opt, result);
            plugins.add(p);
        }

        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onPreparePropertys(prepare);
        }

        List<AbstractValidator> validators = new ArrayList<>();
        StatusValidator status = new StatusValidator(opType(entity, opKey));
        prepare(status, entity, opKey, opt, rows);
        validators.add(status);
        validators.addAll(bound);
        AddValidatorsEventArgs addArgs = new AddValidatorsEventArgs(rows, validators);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onAddValidators(addArgs);
        }
        boolean failed = false;
        boolean refuseAll = false;
        Set<DynamicObject> refused = Collections.newSetFromMap(new IdentityHashMap<>());
        for (AbstractValidator v : new ArrayList<>(validators)) {
            if (v == null) {
                continue;
            }
            prepare(v, entity, opKey, opt, rows);
            v.getErrors().clear();
            v.validate();
            for (OperateErrorInfo info : v.getErrors()) {
                result.addErrorInfo(info);
                if (info.getLevel() == null || info.getLevel().isError()) {
                    failed = true;
                    DynamicObject row = v.errorRow(info);
                    refuseAll |= row == null;
                    refused.add(row);
                }
            }
        }
        List<DynamicObject> refusedRows = new ArrayList<>();
        if (failed) {
            // only the bills that failed validation are dropped; the others are carried out
            List<DynamicObject> passed = new ArrayList<>();
            for (DynamicObject row : rows) {
                (refused.contains(row) ? refusedRows : passed).add(row);
            }
            if (refuseAll || passed.isEmpty()) {
                return fail(result, entity, pks(rows));
            }
            rows = passed.toArray(new DynamicObject[0]);
        }

        BeforeOperationArgs before = new BeforeOperationArgs(opKey, rows);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                String msg = before.getCancelMessage() != null ? before.getCancelMessage() : opKey + " cancelled";
                addError(result, null, msg, ErrorLevel.Error);
                return fail(result, entity, pks(rows));
            }
        }

        // begin, persist and end run in one transaction: an exception thrown there rolls the store back
        try (TXHandle tx = TX.required()) {
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, rows);
                for (AbstractOperationServicePlugIn p : plugins) {
                    p.beginOperationTransaction(begin);
                }
                persist(opType(entity, opKey), entity, opKey, rows);
                EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, rows);
                for (AbstractOperationServicePlugIn p : plugins) {
                    p.endOperationTransaction(end);
                }
            } catch (RuntimeException | Error t) {
                tx.markRollback();
                throw t;
            }
        }
        AfterOperationArgs after = new AfterOperationArgs(opKey, rows);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.afterExecuteOperationTransaction(after);
        }

        // a plug-in may have marked the result failed itself
        if (result.isSuccess()) {
            for (DynamicObject row : rows) {
                result.getSuccessPkIds().add(row.getPkValue());
            }
        }
        log(opKey + " " + entity + " " + pks(rows) + (result.isSuccess() ? ": ok" : ": failed: " + result.getMessage()));
        return failed ? fail(result, entity, pks(refusedRows.toArray())) : result;
    }

    /** New status of a row after the operation type, or null when it keeps its status. */
    static String newStatus(String opType) {
        switch (opType) {
            case "submit":
                return "B";
            case "audit":
                return "C";
            case "unsubmit":
            case "unaudit":
                return "A";
            default:
                return null;
        }
    }

    /** The status field of a row: billstatus for bills, status for basedata. */
    static String statusField(DynamicObject row) {
        return !row.containsProperty("billstatus") && row.containsProperty("status") ? "status" : "billstatus";
    }

    private static void persist(String opType, String entity, String opKey, DynamicObject[] rows) {
        if (rows.length == 0) {
            return;
        }
        switch (opType) {
            case "delete":
                Object[] pks = new Object[rows.length];
                for (int i = 0; i < rows.length; i++) {
                    pks[i] = rows[i].getPkValue();
                }
                DeleteServiceHelper.delete(entity, pks);
                return;
            case "save":
                for (DynamicObject row : rows) {
                    String f = statusField(row);
                    if (row.containsProperty(f) && isEmpty(row.get(f))) {
                        row.set(f, "A");
                    }
                }
                break;
            case "submit":
            case "audit":
            case "unsubmit":
            case "unaudit":
                for (DynamicObject row : rows) {
                    row.set(statusField(row), newStatus(opType));
                }
                SaveServiceHelper.save(changes(entity, rows));
                return;
            case "enable":
            case "disable":
                for (DynamicObject row : rows) {
                    row.set("enable", "enable".equals(opType) ? "1" : "0");
                }
                SaveServiceHelper.save(changes(entity, rows));
                return;
            case "chargeoff":
                SaveServiceHelper.save(chargedOff(entity, opKey, rows));
                return;
            default:
                return;
        }
        SaveServiceHelper.save(rows);
    }

    /**
     * What the operation saves of its rows: of a stored bill only the fields set on the operation's rows (the status,
     * what its plug-ins set on them), as the host saves changed fields; what a plug-in saved through its own loaded copy
     * of the bill stays.
     */
    private static DynamicObject[] changes(String entity, DynamicObject[] rows) {
        DynamicObject[] out = new DynamicObject[rows.length];
        for (int i = 0; i < rows.length; i++) {
            DynamicObject stored = Store.get(entity, rows[i].getPkValue());
            out[i] = stored == null ? rows[i] : changes(rows[i], stored);
        }
        return out;
    }

    private static DynamicObject changes(DynamicObject from, DynamicObject to) {
        for (Map.Entry<String, Object> e : from.getValues().entrySet()) {
            if (from.changedNames().contains(e.getKey())) {
                to.set(e.getKey(), e.getValue());
            } else if (e.getValue() instanceof DynamicObjectCollection && !(e.getValue() instanceof MulBasedataDynamicObjectCollection)) {
                // entry rows, as the operation's rows are: a stored row takes its changes, a new row is added
                DynamicObjectCollection stored = to.getDynamicObjectCollection(e.getKey());
                List<DynamicObject> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    DynamicObject same = null;
                    for (DynamicObject s : stored) {
                        if (!Store.emptyId(row.getPkValue()) && Store.key(s.getPkValue()).equals(Store.key(row.getPkValue()))) {
                            same = s;
                        }
                    }
                    rows.add(same == null ? row : changes(row, same));
                }
                stored.clear();
                stored.addAll(rows);
            }
        }
        return to;
    }

    /** The charged-off copies of the rows (new ids), as the operation's declaration says. */
    @SuppressWarnings("unchecked")
    private static DynamicObject[] chargedOff(String entity, String opKey, DynamicObject[] rows) {
        Object[] how;
        synchronized (Operations.class) {
            how = CHARGEOFFS.get(entity + "|" + opKey);
        }
        DynamicObject[] copies = new DynamicObject[how == null ? 0 : rows.length];
        for (int i = 0; i < copies.length; i++) {
            copies[i] = (DynamicObject) new CloneUtils(false, true).clone(rows[i]);
            copies[i].set((String) how[0], rows[i].getPkValue());
            ((Map<String, Object>) how[1]).forEach(copies[i]::set);
        }
        return copies;
    }

    private static void prepare(AbstractValidator v, String entity, String opKey, OperateOption opt, DynamicObject[] rows) {
        ExtendedDataEntity[] ext = new ExtendedDataEntity[rows.length];
        for (int i = 0; i < rows.length; i++) {
            ext[i] = new ExtendedDataEntity(rows[i], i, 0);
        }
        v.setEntityKey(entity);
        v.setOperateKey(opKey);
        v.setOption(opt);
        v.setDataEntities(ext);
    }

    private static OperationResult newResult(String opKey) {
        OperationResult r = new OperationResult();
        r.setOperateKey(opKey);
        r.setMessage("");
        return r;
    }

    private static void addError(OperationResult r, Object pk, String msg, ErrorLevel level) {
        OperateErrorInfo info = new OperateErrorInfo("", level, pk);
        info.setMessage(msg);
        info.setTitle(r.getOperateKey());
        r.addErrorInfo(info);
    }

    private static OperationResult fail(OperationResult r, String entity, Object pks) {
        StringBuilder sb = new StringBuilder();
        for (Object o : r.getAllErrorOrValidateInfo()) {
            OperateErrorInfo info = (OperateErrorInfo) o;
            if (info.getLevel() == null || info.getLevel().isError()) {
                sb.append(sb.length() > 0 ? "; " : "").append(info.getMessage());
            }
        }
        r.setSuccess(false);
        r.setMessage(sb.toString());
        r.getInteractionContext().setSimpleMessage(sb.toString());
        log(r.getOperateKey() + " " + entity + " " + pks + ": failed: " + sb);
        return r;
    }

    private static List<Object> pks(Object[] rows) {
        List<Object> l = new ArrayList<>();
        for (Object r : rows == null ? new Object[0] : rows) {
            l.add(r instanceof DynamicObject ? ((DynamicObject) r).getPkValue() : r);
        }
        return l;
    }

    private static synchronized void log(String line) {
        LOG.add(line);
    }

    static boolean isEmpty(Object v) {
        return v == null || "".equals(v.toString().trim());
    }

    /** Loads a plug-in class by name and creates it with its no-arg constructor. */
    public static Object newInstance(String className) {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            Class<?> c = Class.forName(className, true, cl != null ? cl : Operations.class.getClassLoader());
            java.lang.reflect.Constructor<?> ctor = c.getDeclaredConstructor();
            ctor.setAccessible(true);
            return ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot create plug-in " + className + ": " + e, e);
        }
    }

    /** Built-in check: an operation applies only to rows in the status it expects. */
    static class StatusValidator extends AbstractValidator {
        private final String opType;

        StatusValidator(String opType) {
            this.opType = opType;
        }

        @Override
        public void validate() {
            String need;
            switch (opType) {
                case "submit":
                case "delete":
                    need = "A";
                    break;
                case "audit":
                case "unsubmit":
                    need = "B";
                    break;
                case "unaudit":
                    need = "C";
                    break;
                default:
                    return;
            }
            for (ExtendedDataEntity e : getDataEntities()) {
                DynamicObject row = e.getDataEntity();
                String f = statusField(row);
                if ("delete".equals(opType) && !"billstatus".equals(f)) {
                    continue;
                }
                Object s = row.containsProperty(f) ? row.get(f) : null;
                if (!isEmpty(s) && !need.equals(s.toString())) {
                    addErrorMessage(e, "状态为 " + s + " 的数据不能执行 " + getOperateKey() + " 操作。");
                }
            }
        }
    }
}
