// Stand-in for the host platform: FileItem, skeleton (grp6).
package kd.bos.fileservice;

public class FileItem {
}
