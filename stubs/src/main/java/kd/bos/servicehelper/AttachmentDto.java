// Stand-in for the host platform: stored attachment info (file name and path in the file service).
package kd.bos.servicehelper;

public class AttachmentDto {
    private String filename;
    private String resourcePath;
    private long size;

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public void setResourcePath(String resourcePath) {
        this.resourcePath = resourcePath;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
