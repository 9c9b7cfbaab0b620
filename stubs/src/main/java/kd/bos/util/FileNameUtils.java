// Stand-in for the host platform: builds stored attachment paths.
package kd.bos.util;

public class FileNameUtils {
    /** "/tenant/account/part1/part2/.../name" */
    public static String getAttachmentFileName(String tenantId, String accountId, String... parts) {
        StringBuilder sb = new StringBuilder();
        sb.append('/').append(tenantId).append('/').append(accountId);
        for (String p : parts) {
            if (p != null && !p.isEmpty()) {
                sb.append('/').append(p);
            }
        }
        return sb.toString();
    }
}
