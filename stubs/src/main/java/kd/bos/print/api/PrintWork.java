// Stand-in for the host platform: PrintWork, skeleton (grp6).
package kd.bos.print.api;

public class PrintWork {
}
