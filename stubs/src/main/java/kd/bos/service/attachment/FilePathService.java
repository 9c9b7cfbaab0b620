// Stand-in for the host platform: FilePathService, skeleton (grp5).
package kd.bos.service.attachment;

public class FilePathService {
}
