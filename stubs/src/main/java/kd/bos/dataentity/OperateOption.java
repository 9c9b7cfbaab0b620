// Stand-in for the host platform: OperateOption, skeleton (grp1).
package kd.bos.dataentity;

public class OperateOption {
}
