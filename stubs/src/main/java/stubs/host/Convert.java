// Stand-in for the host platform: conversion (push) runner and bill-flow link tracker.
package stubs.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A push builds one target bill per selected source bill: header fields by the rule's header mappings; if the
 * rule maps an entry, one target entry row per source entry row (only the selected entry rows when the selected
 * rows name entry ids). Then the rule's convert plug-ins run afterGetSourceData and afterConvert. Target bills and
 * their entry rows get new ids, the source -> target links are recorded, nothing is saved (pushAndSave saves
 * through the "save" operation). PushArgs custom params become the plug-ins' option variables.
 */
public final class Convert {
    private static final List<Rule> RULES = new ArrayList<>();
    private static final List<BFRow> LINKS = new ArrayList<>();

    private Convert() {
    }

    /** A conversion rule: field mapping + plug-ins. */
    public static final class Rule {
        final String id;
        final String source;
        final String target;
        final Map<String, String> map = new LinkedHashMap<>();
        final Map<String, Object> constants = new LinkedHashMap<>();
        final List<String> plugins = new ArrayList<>();
        String sourceEntry;
        String targetEntry;
        String rowEntry;

        Rule(String id, String source, String target) {
            this.id = id;
            this.source = source;
            this.target = target;
        }

        /**
         * Maps a target field from a source field. Keys are "field" (header) or "entryKey.field" (entry row of
         * the mapped entries); a source header field may be a dotted path into basedata ("org.number").
         * Source "id" is the source bill id, "entry.id" the source entry row id, "$entity" the source entity name.
         */
        public Rule map(String targetField, String sourceField) {
            map.put(targetField, sourceField);
            return this;
        }

        /** Sets a target field ("field" or "entryKey.field") to a fixed value. */
        public Rule constant(String targetField, Object value) {
            constants.put(targetField, value);
            return this;
        }

        /** One target entry row per source entry row. */
        public Rule entry(String sourceEntryKey, String targetEntryKey) {
            this.sourceEntry = sourceEntryKey;
            this.targetEntry = targetEntryKey;
            return this;
        }

        /**
         * One target bill per source entry row (only the selected rows when the selection names entry ids); a
         * mapped source path "entryKey.field" reads that row.
         */
        public Rule entryToBills(String sourceEntryKey) {
            this.rowEntry = sourceEntryKey;
            return this;
        }

        public Rule plugins(String... pluginClassNames) {
            for (String p : pluginClassNames) {
                plugins.add(p);
            }
            return this;
        }
    }

    /** Registers a rule (found by PushArgs' rule id if it names one, else by source and target). */
    public static synchronized Rule register(String ruleId, String sourceEntity, String targetEntity) {
        String id = ruleId != null ? ruleId : ID.genStringId();
        Rule r = new Rule(id, sourceEntity, targetEntity);
        RULES.add(r);
        Metadata.convertRule(id, sourceEntity + " -> " + targetEntity, sourceEntity, targetEntity);
        return r;
    }

    public static Rule register(String sourceEntity, String targetEntity) {
        return register(null, sourceEntity, targetEntity);
    }

    /** Records a link by hand (as if targetId had been pushed from sourceId). */
    public static synchronized void link(String sourceEntity, Object sourceId, String targetEntity, Object targetId) {
        LINKS.add(new BFRow(new BFRowId(targetEntity, toLong(targetId), null), new BFRowId(sourceEntity, toLong(sourceId), null)));
    }

    public static synchronized List<BFRow> links() {
        return new ArrayList<>(LINKS);
    }

    public static synchronized void clear() {
        RULES.clear();
        LINKS.clear();
    }

    static synchronized Rule rule(PushArgs args) {
        for (Rule r : RULES) {
            if (args.getRuleId() != null && args.getRuleId().equals(r.id)) {
                return r;
            }
        }
        for (Rule r : RULES) {
            if (r.source.equals(args.getSourceEntityNumber()) && r.target.equals(args.getTargetEntityNumber())) {
                return r;
            }
        }
        return null;
    }

    /** Source bill id -> links to target bills (still in the store) pushed directly from it. */
    public static synchronized Map<Long, List<BFRow>> findTargets(String sourceEntity, Long[] sourceIds) {
        Map<Long, List<BFRow>> out = new LinkedHashMap<>();
        for (Long sid : sourceIds == null ? new Long[0] : sourceIds) {
            List<BFRow> rows = new ArrayList<>();
            List<Long> seen = new ArrayList<>();
            for (BFRow l : LINKS) {
                if (l.getSId().getEntityNumber().equals(sourceEntity) && sid != null && sid.equals(l.getSId().getBillId())
                        && !seen.contains(l.getId().getBillId())
                        && Store.get(l.getId().getEntityNumber(), l.getId().getBillId()) != null) {
                    seen.add(l.getId().getBillId());
                    rows.add(l);
                }
            }
            if (!rows.isEmpty()) {
                out.put(sid, rows);
            }
        }
        return out;
    }

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        Rule rule = rule(args);
        if (rule == null) {
            result.setSuccess(false);
            result.setMessage("no conversion rule from " + args.getSourceEntityNumber() + " to " + args.getTargetEntityNumber());
            return result;
        }
        MainEntityType srcType = EntityMetadataCache.getDataEntityType(rule.source);
        MainEntityType tgtType = EntityMetadataCache.getDataEntityType(rule.target);
        OperateOption option = OperateOption.create();
        for (Map.Entry<String, String> e : args.getCustomParams().entrySet()) {
            option.setVariableValue(e.getKey(), e.getValue());
        }
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        for (String name : rule.plugins) {
            AbstractConvertPlugIn p = (AbstractConvertPlugIn) Operations.newInstance(name);
            p.setContext(srcType, tgtType, option);
            plugins.add(p);
        }

        // selected source bills (in order) and, per bill, the selected entry row ids (empty = all rows)
        Map<String, List<Object>> entryIds = new LinkedHashMap<>();
        List<DynamicObject> sources = new ArrayList<>();
        StringBuilder missing = new StringBuilder();
        for (ListSelectedRow sel : args.getSelectedRows()) {
            Object pk = sel.getPrimaryKeyValue();
            String key = String.valueOf(pk);
            if (!entryIds.containsKey(key)) {
                DynamicObject src = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, rule.source);
                if (src == null) {
                    missing.append(missing.length() > 0 ? ", " : "").append(pk);
                    continue;
                }
                sources.add(src);
                entryIds.put(key, new ArrayList<>());
            }
            if (sel.getEntryPrimaryKeyValue() != null && !"0".equals(String.valueOf(sel.getEntryPrimaryKeyValue()))) {
                entryIds.get(key).add(String.valueOf(sel.getEntryPrimaryKeyValue()));
            }
        }
        if (missing.length() > 0) {
            result.setSuccess(false);
            result.setMessage("source bills not found: " + missing);
            return result;
        }

        AfterGetSourceDataEventArgs got = new AfterGetSourceDataEventArgs(sources);
        for (AbstractConvertPlugIn p : plugins) {
            p.afterGetSourceData(got);
        }

        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        List<BFRow> links = new ArrayList<>();
        int index = 0;
        for (DynamicObject src : sources) {
          List<DynamicObject> billRows = new ArrayList<>();
          if (rule.rowEntry == null) {
              billRows.add(null);
          } else {
              List<Object> wantedRows = entryIds.get(String.valueOf(src.getPkValue()));
              for (DynamicObject r : src.getDynamicObjectCollection(rule.rowEntry)) {
                  if (wantedRows.isEmpty() || wantedRows.contains(String.valueOf(r.getPkValue()))) {
                      billRows.add(r);
                  }
              }
          }
          for (DynamicObject billRow : billRows) {
            DynamicObject tgt = BusinessDataServiceHelper.newDynamicObject(rule.target);
            long tgtId = ID.genLongId();
            tgt.set("id", tgtId);
            Long srcId = toLong(src.getPkValue());
            for (Map.Entry<String, String> m : rule.map.entrySet()) {
                if (!isEntryField(rule, m.getKey(), true)) {
                    Object v = billRow != null && m.getValue().startsWith(rule.rowEntry + ".")
                            ? sourceValue(rule, billRow, null, m.getValue().substring(rule.rowEntry.length() + 1))
                            : sourceValue(rule, src, null, m.getValue());
                    tgt.set(m.getKey(), copy(v));
                }
            }
            for (Map.Entry<String, Object> c : rule.constants.entrySet()) {
                if (!isEntryField(rule, c.getKey(), true)) {
                    tgt.set(c.getKey(), c.getValue());
                }
            }
            boolean linked = false;
            if (rule.sourceEntry != null && rule.targetEntry != null) {
                List<Object> wanted = entryIds.get(String.valueOf(src.getPkValue()));
                DynamicObjectCollection tgtRows = tgt.getDynamicObjectCollection(rule.targetEntry);
                for (DynamicObject srcRow : src.getDynamicObjectCollection(rule.sourceEntry)) {
                    if (!wanted.isEmpty() && !wanted.contains(String.valueOf(srcRow.getPkValue()))) {
                        continue;
                    }
                    DynamicObject row = tgtRows.addNew();
                    long rowId = ID.genLongId();
                    row.set("id", rowId);
                    for (Map.Entry<String, String> m : rule.map.entrySet()) {
                        if (isEntryField(rule, m.getKey(), true)) {
                            row.set(field(m.getKey()), copy(sourceValue(rule, src, srcRow, m.getValue())));
                        }
                    }
                    for (Map.Entry<String, Object> c : rule.constants.entrySet()) {
                        if (isEntryField(rule, c.getKey(), true)) {
                            row.set(field(c.getKey()), c.getValue());
                        }
                    }
                    links.add(new BFRow(new BFRowId(rule.target, tgtId, rowId),
                            new BFRowId(rule.source, srcId, toLong(srcRow.getPkValue()))));
                    linked = true;
                }
            }
            if (!linked) {
                links.add(new BFRow(new BFRowId(rule.target, tgtId, null),
                        new BFRowId(rule.source, srcId, billRow == null ? null : toLong(billRow.getPkValue()))));
            }
            set.add(rule.target, new ExtendedDataEntity(tgt, index++, 0));
            result.getTargetDataObjects().add(tgt);
          }
        }

        AfterConvertEventArgs converted = new AfterConvertEventArgs(set);
        for (AbstractConvertPlugIn p : plugins) {
            p.afterConvert(converted);
        }
        synchronized (Convert.class) {
            LINKS.addAll(links);
        }
        for (DynamicObject t : result.getTargetDataObjects()) {
            result.getCacheTargetObjStr().put(String.valueOf(t.getPkValue()), JSON.toJSONString(Data.toJson(t)));
        }
        result.setMessage("");
        return result;
    }

    /** Push, then run the target entity's "save" operation on the target bills. */
    public static ConvertOperationResult pushAndSave(PushArgs args) {
        ConvertOperationResult result = push(args);
        if (!result.isSuccess() || result.getTargetDataObjects().isEmpty()) {
            return result;
        }
        String target = result.getTargetDataObjects().get(0).getDynamicObjectType().getName();
        OperationResult saved = Operations.execute("save", target,
                result.getTargetDataObjects().toArray(new DynamicObject[0]), OperateOption.create());
        if (!saved.isSuccess()) {
            result.setSuccess(false);
            result.setMessage(saved.getMessage());
        }
        return result;
    }

    private static boolean isEntryField(Rule rule, String key, boolean target) {
        String entry = target ? rule.targetEntry : rule.sourceEntry;
        return entry != null && key.startsWith(entry + ".");
    }

    private static String field(String key) {
        return key.substring(key.indexOf('.') + 1);
    }

    private static Object sourceValue(Rule rule, DynamicObject src, DynamicObject srcRow, String path) {
        if ("$entity".equals(path)) {
            return rule.source;
        }
        boolean inRow = srcRow != null && isEntryField(rule, path, false);
        Object mul = multiSelect(inRow ? srcRow : src, inRow ? field(path) : path);
        if (mul != null) {
            return mul;
        }
        if (srcRow != null && isEntryField(rule, path, false)) {
            return Store.value(srcRow, field(path), null);
        }
        return Store.value(src, path, null);
    }

    /** A multi-select basedata field (rows holding fbasedataid) the path ends on, through header and entry rows. */
    private static DynamicObjectCollection multiSelect(DynamicObject row, String path) {
        Object cur = row;
        for (String seg : path.split("\\.")) {
            if (cur instanceof DynamicObjectCollection) {
                cur = ((DynamicObjectCollection) cur).isEmpty() ? null : ((DynamicObjectCollection) cur).get(0);
            }
            if (!(cur instanceof DynamicObject) || !((DynamicObject) cur).containsProperty(seg)) {
                return null;
            }
            cur = ((DynamicObject) cur).get(seg);
        }
        return isMultiSelect(cur) ? (DynamicObjectCollection) cur : null;
    }

    private static boolean isMultiSelect(Object v) {
        return v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).getDynamicObjectType() != null
                && ((DynamicObjectCollection) v).getDynamicObjectType().getProperties().containsKey("fbasedataid");
    }

    /** Basedata values are shared; multi-select basedata is copied by value; entry collections are not copied by a mapping. */
    private static Object copy(Object v) {
        if (isMultiSelect(v)) {
            DynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(((DynamicObjectCollection) v).getDynamicObjectType(), null);
            for (DynamicObject r : (DynamicObjectCollection) v) {
                DynamicObject n = new DynamicObject(r.getDynamicObjectType());
                n.set("fbasedataid", r.get("fbasedataid"));
                rows.add(n);
            }
            return rows;
        }
        return v instanceof DynamicObjectCollection ? null : v;
    }

    private static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        try {
            return Long.parseLong(v.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
