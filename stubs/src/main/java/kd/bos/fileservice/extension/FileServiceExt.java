// Stand-in for the host platform: FileServiceExt, skeleton (grp6).
package kd.bos.fileservice.extension;

public class FileServiceExt {
}
