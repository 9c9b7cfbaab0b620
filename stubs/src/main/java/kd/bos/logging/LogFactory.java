// Stand-in for the host platform: LogFactory, skeleton (grp6).
package kd.bos.logging;

public class LogFactory {
}
