// Stand-in for the host platform: files produced by a print job.
package kd.bos.print.core.service;

import java.util.ArrayList;
import java.util.List;

public class PrtAttach {
    private final List<AttachDetail> attachDetail = new ArrayList<>();

    public List<AttachDetail> getAttachDetail() {
        return attachDetail;
    }

    public static class AttachDetail {
        private String filePath;
        private String fileName;
        private String fileType;

        public AttachDetail(String filePath, String fileName, String fileType) {
            this.filePath = filePath;
            this.fileName = fileName;
            this.fileType = fileType;
        }

        public String getFilePath() {
            return filePath;
        }

        public String getFileName() {
            return fileName;
        }

        public String getFileType() {
            return fileType;
        }
    }
}
