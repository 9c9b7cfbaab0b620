// Stand-in for the host platform: ErrorLevel, skeleton (grp5).
package kd.bos.entity.validate;

public class ErrorLevel {
}
