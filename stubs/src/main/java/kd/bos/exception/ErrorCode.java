// Stand-in for the host platform: ErrorCode, skeleton (grp5).
package kd.bos.exception;

public class ErrorCode {
}
