// Stand-in for the host platform: PrintTask, skeleton (grp6).
package kd.bos.print.api;

public class PrintTask {
}
