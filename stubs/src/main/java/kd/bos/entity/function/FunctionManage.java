// Stand-in for the host platform: FunctionManage, skeleton (grp1).
package kd.bos.entity.function;

public class FunctionManage {
}
