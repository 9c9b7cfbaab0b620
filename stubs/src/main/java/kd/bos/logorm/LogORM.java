// Stand-in for the host platform: LogORM, skeleton (grp6).
package kd.bos.logorm;

public class LogORM {
}
