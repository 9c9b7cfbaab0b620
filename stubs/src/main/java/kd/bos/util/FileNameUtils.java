// Stand-in for the host platform: FileNameUtils, skeleton (grp6).
package kd.bos.util;

public class FileNameUtils {
}
