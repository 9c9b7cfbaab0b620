// Stand-in for the host platform: OperateErrorInfo, skeleton (grp5).
package kd.bos.entity.operate.result;

public class OperateErrorInfo {
}
