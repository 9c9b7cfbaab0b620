// Stand-in for the host platform: attachments of a bill, kept as bos_attachment rows in the in-memory store.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.url.UrlService;
import stubs.host.Expr;
import stubs.host.Store;

public class AttachmentServiceHelper {
    static final String ENTITY = "bos_attachment";

    /** Value of a bos_attachment field whatever the case of its name (the parts write FNUMBER and fnumber alike). */
    static Object field(DynamicObject row, String name) {
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) {
                return e.getValue();
            }
        }
        return null;
    }

    private static boolean same(Object a, Object b) {
        return a != null && b != null && Expr.str(a).equals(Expr.str(b));
    }

    private static List<DynamicObject> rows(String formId, Object pk, String panel) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject r : Store.rows(ENTITY)) {
            if (!same(field(r, "FBillType"), formId) || !same(field(r, "FInterID"), pk)) {
                continue;
            }
            Object p = field(r, "fattachmentpanel");
            if (panel != null && p != null && !"".equals(p) && !same(p, panel)) {
                continue;
            }
            out.add(r);
        }
        return out;
    }

    private static Long millis(Object v) {
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        return v instanceof Number ? ((Number) v).longValue() : null;
    }

    private static Map<String, Object> toMap(DynamicObject r) {
        Map<String, Object> m = new LinkedHashMap<>();
        Object uid = field(r, "fnumber");
        m.put("uid", uid == null ? String.valueOf(r.getPkValue()) : Expr.str(uid));
        Object name = field(r, "FAttachmentName");
        m.put("name", name == null ? field(r, "FaliasFileName") : name);
        // the address the file is downloaded from (a stored file's path on this host's download service)
        Object path = field(r, "FFileId");
        m.put("url", path == null ? null : UrlService.getAttachmentFullUrl(Expr.str(path)));
        m.put("size", field(r, "FATTACHMENTSIZE"));
        m.put("type", field(r, "FExtName"));
        m.put("status", "success");
        m.put("createdate", millis(field(r, "fcreatetime")));
        m.put("lastModified", millis(field(r, "FModifyTime")));
        Object creator = field(r, "FCREATEMEN");
        m.put("creator", creator instanceof DynamicObject ? ((DynamicObject) creator).getString("name") : creator);
        m.put("description", field(r, "fdescription"));
        m.put("fattachmentpanel", field(r, "fattachmentpanel"));
        m.put("attPkId", r.getPkValue());
        return m;
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachmentPanel) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject r : rows(formId, pkId, attachmentPanel)) {
            out.add(toMap(r));
        }
        return out;
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachmentPanel,
            boolean tempUrl) {
        // In this stub tempUrl is ignored, so each url is the full download address built in
        // toMap, whereas the platform can return a temporary address when it is set.
        return getAttachments(formId, pkId, attachmentPanel);
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachmentPanel,
            Boolean tempUrl) {
        return getAttachments(formId, pkId, attachmentPanel);
    }

    public static List<Map<String, Object>> getAttachmentsByExport(String formId, Object pkId) {
        return getAttachments(formId, pkId, null);
    }

    /** Stores each attachment map as a bos_attachment row of the bill's panel. */
    public static void upload(String formId, Object pkId, String attachmentPanel, List<Map<String, Object>> attachments) {
        for (Map<String, Object> a : attachments) {
            save(formId, pkId, attachmentPanel, a);
        }
    }

    private static DynamicObject save(String formId, Object pkId, String panel, Map<String, Object> a) {
        DynamicObject r = Store.newObject(ENTITY);
        r.set("id", ID.genLongId());
        Object uid = a.get("uid");
        r.set("fnumber", uid == null ? "rc-upload-" + r.getPkValue() : Expr.str(uid));
        r.set("FBillType", formId);
        r.set("FInterID", Expr.str(pkId));
        r.set("fattachmentpanel", panel);
        r.set("FAttachmentName", a.get("name"));
        r.set("FFileId", a.get("url"));
        r.set("FExtName", a.get("type"));
        if (a.get("size") != null) {
            r.set("FATTACHMENTSIZE", Expr.num(a.get("size")).longValue());
        }
        Object created = a.get("createdate") != null ? a.get("createdate") : a.get("lastModified");
        r.set("fcreatetime", created instanceof Number ? new Date(((Number) created).longValue()) : new Date());
        r.set("FModifyTime", new Date());
        if (a.get("creator") != null) {
            r.set("FCREATEMEN", Expr.str(a.get("creator")));
        }
        if (a.get("description") != null) {
            r.set("fdescription", a.get("description"));
        }
        Store.put(r);
        return r;
    }

    /** attachments: panel key -> list of attachment maps; returns the rows stored. */
    public static DynamicObjectCollection saveTempAttachments(String formId, Object pkId, String appId,
            Map<String, Object> attachments) {
        DynamicObjectCollection out = new DynamicObjectCollection();
        for (Map.Entry<String, Object> e : attachments.entrySet()) {
            if (!(e.getValue() instanceof List)) {
                continue;
            }
            for (Object o : (List<?>) e.getValue()) {
                if (o instanceof Map) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> a = (Map<String, Object>) o;
                    out.add(Store.copy(save(formId, pkId, e.getKey(), a)));
                }
            }
        }
        return out;
    }

    /** Looks the attachment up by its id or uid. */
    public static AttachmentDto getAttachmentInfoByAttPk(Object attPk) {
        for (DynamicObject r : Store.rows(ENTITY)) {
            if (same(r.getPkValue(), attPk) || same(field(r, "fnumber"), attPk)) {
                AttachmentDto d = new AttachmentDto();
                Map<String, Object> m = toMap(r);
                d.setFilename((String) m.get("name"));
                d.setResourcePath(field(r, "FFileId") == null ? null : Expr.str(field(r, "FFileId")));
                d.setSize(m.get("size") == null ? 0L : Expr.num(m.get("size")).longValue());
                return d;
            }
        }
        return null;
    }
}
