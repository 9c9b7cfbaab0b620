// Stand-in for the host platform: form configurations by form id (registered by the driver, else made on demand).
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormMetadataCache {
    private static final Map<String, FormConfig> FORMS = new HashMap<>();
    private static final Map<String, FormConfig> LISTS = new HashMap<>();

    public static synchronized void register(FormConfig config) {
        FORMS.put(config.getFormId(), config);
    }

    public static synchronized void registerList(FormConfig config) {
        LISTS.put(config.getFormId(), config);
    }

    public static synchronized FormConfig getFormConfig(String formId) {
        if (formId == null) {
            return null;
        }
        return FORMS.computeIfAbsent(formId, id -> new FormConfig(id, id));
    }

    public static synchronized FormConfig getListFormConfig(String formId) {
        if (formId == null) {
            return null;
        }
        FormConfig c = LISTS.get(formId);
        return c != null ? c : getFormConfig(formId);
    }
}
