// Stand-in for the host platform: temporary file cache (bytes saved in a local folder, read back by URL).
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import kd.bos.fileservice.FileService;
import kd.bos.url.UrlService;

public class TempFileCache {
    private static final String MARK = "/tempfile/download.do?configKey=redis.serversForCache&id=";

    /**
     * timeoutSeconds is ignored in this stub and the saved file stays in the local folder, unlike
     * the platform's temp file cache, which drops the file after that many seconds.
     */
    public String saveAsUrl(String name, byte[] data, int timeoutSeconds) {
        String id = UUID.randomUUID().toString().replace("-", "");
        try {
            Path dir = FileService.root().resolve("tempfile").resolve(id);
            Files.createDirectories(dir);
            Files.write(dir.resolve(name == null || name.isEmpty() ? "file" : name), data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return UrlService.getDomainContextUrl() + MARK + id;
    }

    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        try {
            return saveAsUrl(name, FileService.readAll(in), timeoutSeconds);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String url) {
        Path dir = dirOf(url);
        try (java.util.stream.Stream<Path> files = Files.list(dir)) {
            Path f = files.findFirst().orElseThrow(() -> new IllegalStateException("temp file not found: " + url));
            return new ByteArrayInputStream(Files.readAllBytes(f));
        } catch (IOException e) {
            throw new IllegalStateException("temp file not found: " + url, e);
        }
    }

    private static Path dirOf(String url) {
        String id = url == null ? "" : url;
        int at = id.indexOf("id=");
        if (at >= 0) {
            id = id.substring(at + 3);
            int amp = id.indexOf('&');
            if (amp >= 0) {
                id = id.substring(0, amp);
            }
        }
        return FileService.root().resolve("tempfile").resolve(id);
    }
}
