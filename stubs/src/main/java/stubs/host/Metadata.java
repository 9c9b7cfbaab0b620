// Stand-in for the host platform: driver-side registry of designer metadata (extra form controls, entity items, rules, apps).
package stubs.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.botp.ConvertRuleMetadata;
import kd.bos.metadata.ctbotp.CtRuleTreeNode;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.form.ControlAp;

public class Metadata {
    private static final Map<String, List<ControlAp<?>>> FORM_CONTROLS = new HashMap<>();
    private static final Map<String, List<EntityItem<?>>> ENTITY_ITEMS = new HashMap<>();
    private static final Map<String, Map<String, Object>> DESIGNER = new HashMap<>();
    private static final Map<String, String> APPS = new HashMap<>();
    private static final List<ConvertRuleMetadata> CONVERT_RULES = new ArrayList<>();
    private static CtRuleTreeNode ctRuleRoot = new CtRuleTreeNode("root", "root");

    /** Controls (containers with their children) the form has besides its fields. */
    public static synchronized void formControls(String formNumber, ControlAp<?>... controls) {
        List<ControlAp<?>> list = FORM_CONTROLS.computeIfAbsent(formNumber, k -> new ArrayList<>());
        for (ControlAp<?> c : controls) {
            list.add(c);
        }
    }

    public static synchronized List<ControlAp<?>> formControls(String formNumber) {
        return new ArrayList<>(FORM_CONTROLS.getOrDefault(formNumber, new ArrayList<>()));
    }

    /** Entity items (e.g. DateRangeField) the entity has besides those made from its properties. */
    public static synchronized void entityItems(String entityNumber, EntityItem<?>... items) {
        List<EntityItem<?>> list = ENTITY_ITEMS.computeIfAbsent(entityNumber, k -> new ArrayList<>());
        for (EntityItem<?> i : items) {
            list.add(i);
        }
    }

    public static synchronized List<EntityItem<?>> entityItems(String entityNumber) {
        return new ArrayList<>(ENTITY_ITEMS.getOrDefault(entityNumber, new ArrayList<>()));
    }

    /** Designer metadata of a metadata id, e.g. {"formmeta": {"Isv": "...", ...}}. */
    public static synchronized void designerMetadata(String id, Map<String, Object> meta) {
        DESIGNER.put(id, meta);
    }

    public static synchronized Map<String, Object> designerMetadata(String id) {
        Map<String, Object> m = DESIGNER.get(id);
        return m == null ? null : new LinkedHashMap<>(m);
    }

    public static synchronized void app(String appId, String appNumber) {
        APPS.put(appId, appNumber);
    }

    public static synchronized String appNumber(String appId) {
        return APPS.get(appId);
    }

    public static synchronized void convertRule(String id, String name, String sourceEntity, String targetEntity) {
        CONVERT_RULES.add(new ConvertRuleMetadata(id, name, sourceEntity, targetEntity));
    }

    public static synchronized List<ConvertRuleMetadata> convertRules() {
        return new ArrayList<>(CONVERT_RULES);
    }

    /** The rule tree the rule designer shows. */
    public static synchronized void ctRuleTree(CtRuleTreeNode root) {
        ctRuleRoot = root;
    }

    public static synchronized CtRuleTreeNode ctRuleTree() {
        return ctRuleRoot;
    }

    public static synchronized void clear() {
        FORM_CONTROLS.clear();
        ENTITY_ITEMS.clear();
        DESIGNER.clear();
        APPS.clear();
        CONVERT_RULES.clear();
        ctRuleRoot = new CtRuleTreeNode("root", "root");
    }
}
