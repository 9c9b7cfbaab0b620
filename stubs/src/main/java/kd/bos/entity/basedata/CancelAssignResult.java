// Stand-in for the host platform: CancelAssignResult, skeleton (grp1).
package kd.bos.entity.basedata;

public class CancelAssignResult {
}
