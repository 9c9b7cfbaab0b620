// Stand-in for the host platform: file service over a new temp folder per run (or JVM property "stubs.files").
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileService {
    private static Path root;

    /** Root folder of all stored files. */
    public static synchronized Path root() {
        if (root == null) {
            String dir = System.getProperty("stubs.files");
            try {
                // each run (each class loader of the start's jobs) keeps its files in a new empty folder of its own
                root = dir != null ? Paths.get(dir) : Files.createTempDirectory("stubs-files");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return root;
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /** Stored path of a path or of a download URL carrying "path=". */
    public static String pathOf(String pathOrUrl) {
        String p = pathOrUrl == null ? "" : pathOrUrl;
        int at = p.indexOf("path=");
        if (at >= 0) {
            p = p.substring(at + 5);
            int amp = p.indexOf('&');
            if (amp >= 0) {
                p = p.substring(0, amp);
            }
        }
        if (p.contains("%")) {
            try {
                p = URLDecoder.decode(p, "UTF-8");
            } catch (Exception e) {
                // keep as is
            }
        }
        p = p.replace('\\', '/');
        return p.startsWith("/") ? p : "/" + p;
    }

    /** Local file of a stored path. */
    public static Path fileOf(String pathOrUrl) {
        return root().resolve("files" + pathOf(pathOrUrl)).normalize();
    }

    public String upload(FileItem item) {
        String path = pathOf(item.getPath());
        Path f = fileOf(path);
        if (item.isCreateNewFileWhenExists() && Files.exists(f)) {
            int dot = path.lastIndexOf('.');
            String base = dot > path.lastIndexOf('/') ? path.substring(0, dot) : path;
            String ext = dot > path.lastIndexOf('/') ? path.substring(dot) : "";
            int i = 1;
            do {
                path = base + "(" + i++ + ")" + ext;
                f = fileOf(path);
            } while (Files.exists(f));
        }
        try (InputStream in = item.getInStream()) {
            Files.createDirectories(f.getParent());
            Files.write(f, in == null ? new byte[0] : readAll(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return path;
    }

    public String[] upload(FileItem[] items) {
        String[] paths = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            paths[i] = upload(items[i]);
        }
        return paths;
    }

    public InputStream getInputStream(String path) {
        Path f = fileOf(path);
        if (!Files.isRegularFile(f)) {
            throw new IllegalStateException("file not found: " + path);
        }
        try {
            return new ByteArrayInputStream(Files.readAllBytes(f));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void download(String path, OutputStream out, String userAgent) {
        try {
            out.write(readAll(getInputStream(path)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads a stored file as text (for printing a run). */
    public static String readText(String path) {
        try {
            return new String(Files.readAllBytes(fileOf(path)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
