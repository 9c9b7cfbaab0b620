// Stand-in for the host platform: MutexHelper, skeleton (grp3).
package kd.bos.form.operate;

public class MutexHelper {
}
