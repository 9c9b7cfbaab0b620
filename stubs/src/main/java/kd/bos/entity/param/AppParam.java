// Stand-in for the host platform: AppParam, skeleton (grp1).
package kd.bos.entity.param;

public class AppParam {
}
