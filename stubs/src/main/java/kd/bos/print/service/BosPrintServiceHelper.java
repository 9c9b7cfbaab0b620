// Stand-in for the host platform: print service; writes a small PDF listing each bill's values into the file service.
package kd.bos.print.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import stubs.host.Store;

public class BosPrintServiceHelper {
    private static final AtomicLong SEQ = new AtomicLong();

    /** One file per task: the bills of the task (looked up in the store) with their values. */
    public static PrtAttach doPrint(PrintWork work) {
        PrtAttach result = new PrtAttach();
        String type = work.getExpType() == null ? "pdf" : work.getExpType();
        for (PrintTask task : work.getTaskList()) {
            List<String> lines = new ArrayList<>();
            lines.add("form: " + task.getFormId() + "  template: " + task.getTplId() + "  lang: " + work.getPrintLang());
            for (Object pk : task.getPkIds()) {
                DynamicObject bill = find(task.getFormId(), pk);
                lines.add("");
                if (bill == null) {
                    lines.add("bill " + pk + ": not found");
                } else {
                    lines.add("bill " + bill.getDynamicObjectType().getName() + " " + pk);
                    values(bill, "", lines);
                }
            }
            String name = task.getFormId() + "_" + task.getTplId() + "_" + SEQ.incrementAndGet() + "." + type;
            String path = "/print/" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + "/" + name;
            // The file content is always the PDF built by pdf(), even when expType names another
            // format such as xlsx; that format then only sets the extension of the file name. The
            // platform instead renders the print template into the requested format.
            FileItem item = new FileItem(name, path, new ByteArrayInputStream(pdf(lines)));
            item.setCreateNewFileWhenExists(true);
            String stored = FileServiceFactory.getAttachmentFileService().upload(item);
            result.getAttachDetail().add(new PrtAttach.AttachDetail(stored, name, type));
        }
        return result;
    }

    private static DynamicObject find(String formId, Object pk) {
        DynamicObject bill = formId == null ? null : Store.get(formId, pk);
        if (bill == null) {
            for (String entity : Store.entities()) {
                bill = Store.get(entity, pk);
                if (bill != null) {
                    break;
                }
            }
        }
        return bill == null ? null : Store.copy(bill);
    }

    private static void values(DynamicObject row, String prefix, List<String> lines) {
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                int i = 0;
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    values(r, prefix + e.getKey() + "[" + i++ + "].", lines);
                }
            } else if (v instanceof DynamicObject) {
                DynamicObject d = (DynamicObject) v;
                Object shown = d.getValues().get("name") != null ? d.getValues().get("name")
                        : d.getValues().get("number") != null ? d.getValues().get("number") : d.getPkValue();
                lines.add(prefix + e.getKey() + ": " + shown);
            } else if (v instanceof Date) {
                lines.add(prefix + e.getKey() + ": " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v));
            } else {
                lines.add(prefix + e.getKey() + ": " + v);
            }
        }
    }

    /** A one-page PDF; the text is also kept as UTF-8 comment lines so non-Latin values stay readable. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 9 Tf 40 800 Td 11 TL\n");
        for (String l : lines) {
            text.append('(').append(ascii(l)).append(") Tj T*\n");
        }
        text.append("ET");
        String content = text.toString();
        StringBuilder comments = new StringBuilder();
        for (String l : lines) {
            comments.append("% ").append(l.replace('\n', ' ')).append('\n');
        }
        String[] objs = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"
        };
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, "%PDF-1.4\n");
        write(out, comments.toString());
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objs.length; i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objs[i] + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder x = new StringBuilder("xref\n0 " + (objs.length + 1) + "\n0000000000 65535 f \n");
        for (int o : offsets) {
            x.append(String.format("%010d 00000 n \n", o));
        }
        x.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        write(out, x.toString());
        return out.toByteArray();
    }

    private static String ascii(String s) {
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c >= 32 && c < 127) {
                sb.append(c);
            } else {
                sb.append(String.format("\\\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    private static void write(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.write(b, 0, b.length);
    }
}
