// Stand-in for the host platform: gives the file service extension.
package kd.bos.fileservice.extension;

public class FileServiceExtFactory {
    private static final FileServiceExt ATTACH = new FileServiceExt();

    public static FileServiceExt getAttachFileServiceExt() {
        return ATTACH;
    }
}
