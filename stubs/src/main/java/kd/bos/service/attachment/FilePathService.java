// Stand-in for the host platform: maps a file-service path to a local file path (a temp folder).
package kd.bos.service.attachment;

import java.io.File;

public class FilePathService {
    public static File root() {
        return new File(System.getProperty("stubs.files", System.getProperty("java.io.tmpdir") + File.separator + "stubs-files"));
    }

    public String getRealPath(String path) {
        String p = path == null ? "" : path;
        while (p.startsWith("/") || p.startsWith("\\")) {
            p = p.substring(1);
        }
        return new File(root(), p).getPath();
    }
}
