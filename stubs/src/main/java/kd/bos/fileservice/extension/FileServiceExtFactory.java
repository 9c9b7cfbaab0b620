// Stand-in for the host platform: FileServiceExtFactory, skeleton (grp6).
package kd.bos.fileservice.extension;

public class FileServiceExtFactory {
}
