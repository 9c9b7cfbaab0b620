// Stand-in for the host platform: BosErrorCode, skeleton (grp5).
package kd.bos.exception;

public class BosErrorCode {
}
