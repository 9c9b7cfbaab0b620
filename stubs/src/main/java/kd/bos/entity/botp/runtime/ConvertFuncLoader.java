// Stand-in for the host platform: ConvertFuncLoader, skeleton (grp5).
package kd.bos.entity.botp.runtime;

public class ConvertFuncLoader {
}
