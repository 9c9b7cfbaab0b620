// Stand-in for the host platform: CloneUtils, skeleton (grp1).
package kd.bos.dataentity.entity;

public class CloneUtils {
}
