// Stand-in for the host platform: Log, skeleton (grp6).
package kd.bos.logging;

public class Log {
}
