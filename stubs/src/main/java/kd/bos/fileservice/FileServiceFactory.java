// Stand-in for the host platform: FileServiceFactory, skeleton (grp6).
package kd.bos.fileservice;

public class FileServiceFactory {
}
