// Stand-in for the host platform: file service extension (finds the stored path of a file id).
package kd.bos.fileservice.extension;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import kd.bos.fileservice.FileService;

public class FileServiceExt {
    /** The stored path of a file id; an id without extension finds the stored file with that base name. */
    public String getRealPath(String fileId) {
        String path = FileService.pathOf(fileId);
        Path f = FileService.fileOf(path);
        if (Files.isRegularFile(f)) {
            return path;
        }
        Path dir = f.getParent();
        String base = f.getFileName().toString() + ".";
        if (dir != null && Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.list(dir)) {
                for (Path p : (Iterable<Path>) files::iterator) {
                    String n = p.getFileName().toString();
                    if (n.startsWith(base)) {
                        return path + n.substring(base.length() - 1);
                    }
                }
            } catch (IOException e) {
                // not found
            }
        }
        return path;
    }
}
