// Stand-in for the host platform: attachment settings.
package kd.bos.form.control.util;

public class AttachmentParamUtil {
    private static String editType = System.getProperty("stubs.attachment.editType", "0");

    public static String getEditType() {
        return editType;
    }

    public static void setEditType(String type) {
        editType = type;
    }
}
