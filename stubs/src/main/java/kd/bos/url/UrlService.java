// Stand-in for the host platform: URLs of this host (base from JVM property "stubs.url").
package kd.bos.url;

public class UrlService {
    public static String getDomainContextUrl() {
        String url = System.getProperty("stubs.url", "http://127.0.0.1:8080");
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public static String getAttachmentFullUrl(String path) {
        if (path == null || path.startsWith("http")) {
            return path;
        }
        return getDomainContextUrl() + "/attachment/download.do?path=" + path;
    }

    public static String getAttachmentDownloadUrl(String path) {
        return getAttachmentFullUrl(path);
    }

    public static String getAttachmentPreviewUrl(String path) {
        if (path == null || path.startsWith("http")) {
            return path;
        }
        return getDomainContextUrl() + "/attachment/preview.do?path=" + path;
    }
}
