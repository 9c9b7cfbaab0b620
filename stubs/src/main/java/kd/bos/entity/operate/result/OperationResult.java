// Stand-in for the host platform: OperationResult, skeleton (grp5).
package kd.bos.entity.operate.result;

public class OperationResult {
}
