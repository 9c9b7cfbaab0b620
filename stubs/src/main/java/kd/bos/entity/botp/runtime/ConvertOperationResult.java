// Stand-in for the host platform: ConvertOperationResult, skeleton (grp5).
package kd.bos.entity.botp.runtime;

public class ConvertOperationResult {
}
