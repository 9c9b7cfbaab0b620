// Stand-in for the host platform: KDBizException, skeleton (grp5).
package kd.bos.exception;

public class KDBizException {
}
