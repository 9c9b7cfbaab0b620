// Stand-in for the host platform: IOperateInfo, skeleton (grp5).
package kd.bos.entity.operate.result;

public interface IOperateInfo {
}
