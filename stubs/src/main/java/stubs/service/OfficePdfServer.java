// Stand-in for an outside service: the office-to-PDF conversion of the preview service (GET /api/officeToPdf).
package stubs.service;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Converts the document it is sent to by address into a PDF:
 * GET /api/officeToPdf?download_url=&id=&ext= downloads download_url, takes the paragraphs of a docx
 * (word/document.xml, the texts of each w:p) or the lines of a txt, and answers a PDF (application/pdf) with one
 * text line per paragraph, 50 lines a page (Chinese font STSong-Light). A document it cannot download answers
 * 502, another extension 415, a missing download_url 400. Data: {@code {"linesPerPage": 50}} (optional).
 * Use: {@code OfficePdfServer s = new OfficePdfServer(data); String url = s.start(); ... s.stop();}
 */
public class OfficePdfServer extends LocalServer {
    private static final Pattern PARAGRAPH = Pattern.compile("<w:p[ >].*?</w:p>|<w:p/>", Pattern.DOTALL);
    private static final Pattern TEXT = Pattern.compile("<w:t(?: [^>]*)?>(.*?)</w:t>", Pattern.DOTALL);

    private final List<String> converted = new ArrayList<>();

    public OfficePdfServer(JSONObject data) {
        super(data);
    }

    @Override
    protected void createContexts(HttpServer server) {
        server.createContext("/api/officeToPdf", this::convert);
    }

    /** "id: n lines" of every document converted, in order. */
    public synchronized List<String> converted() {
        return new ArrayList<>(converted);
    }

    private void convert(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String url = q.get("download_url");
        if (url == null || url.isEmpty()) {
            answer(ex, 400, "text/plain;charset=UTF-8", "download_url is required");
            return;
        }
        byte[] doc = download(url);
        if (doc == null) {
            answer(ex, 502, "text/plain;charset=UTF-8", "cannot download " + url);
            return;
        }
        String ext = q.getOrDefault("ext", "docx").toLowerCase();
        List<String> lines;
        // Only docx and txt are read here, and only their text: the document's layout, tables,
        // pictures and fonts are dropped. An office-to-PDF conversion renders the document as it
        // looks.
        if ("docx".equals(ext)) {
            lines = docxParagraphs(doc);
        } else if ("txt".equals(ext)) {
            lines = List.of(new String(doc, StandardCharsets.UTF_8).split("\r?\n"));
        } else {
            answer(ex, 415, "text/plain;charset=UTF-8", "cannot convert ." + ext);
            return;
        }
        synchronized (this) {
            converted.add(q.get("id") + ": " + lines.size() + " lines");
        }
        answer(ex, 200, "application/pdf", pdf(lines, Math.max(1, data.getIntValue("linesPerPage") > 0 ? data.getIntValue("linesPerPage") : 50)));
    }

    private static byte[] download(String url) {
        try {
            // characters a URL may not carry (e.g. Chinese file names) are sent %-escaped, as a browser would
            URL u = new URL(url);
            String ascii = new java.net.URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(), u.getRef())
                    .toASCIIString();
            HttpURLConnection c = (HttpURLConnection) new URL(ascii).openConnection();
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            if (c.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = c.getInputStream()) {
                return in.readAllBytes();
            }
        } catch (IOException | java.net.URISyntaxException e) {
            return null;
        }
    }

    /** The text of each paragraph of a docx. */
    static List<String> docxParagraphs(byte[] docx) throws IOException {
        String xml = null;
        try (ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(docx))) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                if ("word/document.xml".equals(e.getName())) {
                    xml = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        List<String> lines = new ArrayList<>();
        if (xml == null) {
            return lines;
        }
        Matcher p = PARAGRAPH.matcher(xml);
        while (p.find()) {
            StringBuilder sb = new StringBuilder();
            Matcher t = TEXT.matcher(p.group());
            while (t.find()) {
                sb.append(t.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                        .replace("&apos;", "'").replace("&amp;", "&"));
            }
            lines.add(sb.toString());
        }
        return lines;
    }

    /** A PDF with the lines, linesPerPage a page (A4), in the Chinese font STSong-Light (UCS-2 codes). */
    static byte[] pdf(List<String> lines, int linesPerPage) {
        List<String> objects = new ArrayList<>();
        int pages = Math.max(1, (lines.size() + linesPerPage - 1) / linesPerPage);
        // 1 catalog, 2 pages, 3 font, 4 CID font, then per page: page, contents
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(5 + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages + " >>");
        objects.add("<< /Type /Font /Subtype /Type0 /BaseFont /STSong-Light /Encoding /UniGB-UCS2-H /DescendantFonts [4 0 R] >>");
        objects.add("<< /Type /Font /Subtype /CIDFontType0 /BaseFont /STSong-Light"
                + " /CIDSystemInfo << /Registry (Adobe) /Ordering (GB1) /Supplement 4 >> /FontDescriptor << /Type /FontDescriptor"
                + " /FontName /STSong-Light /Flags 6 /FontBBox [-25 -254 1000 880] /ItalicAngle 0 /Ascent 880 /Descent -120"
                + " /CapHeight 880 /StemV 93 >> >>");
        for (int i = 0; i < pages; i++) {
            StringBuilder content = new StringBuilder("BT /F1 12 Tf 14 TL 50 800 Td\n");
            for (int l = i * linesPerPage; l < Math.min(lines.size(), (i + 1) * linesPerPage); l++) {
                content.append('<').append(hex(lines.get(l))).append("> Tj T*\n");
            }
            content.append("ET");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (6 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream");
        }
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.length());
            out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) {
            out.append(String.format("%010d 00000 n \n", o));
        }
        out.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        // every character written above is ASCII, so offsets in chars are offsets in bytes
        return out.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static String hex(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_16BE)) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }
}
