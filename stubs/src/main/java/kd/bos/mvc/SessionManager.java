// Stand-in for the host platform: session of open views, found by page id.
package kd.bos.mvc;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.IFormView;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private static final Map<String, IFormView> VIEWS = new LinkedHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** Host: a view was created. */
    public static void register(IFormView view) {
        if (view != null && view.getPageId() != null) {
            VIEWS.put(view.getPageId(), view);
        }
    }

    public static void clear() {
        VIEWS.clear();
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }
}
