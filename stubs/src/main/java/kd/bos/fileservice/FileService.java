// Stand-in for the host platform: FileService, skeleton (grp6).
package kd.bos.fileservice;

public class FileService {
}
