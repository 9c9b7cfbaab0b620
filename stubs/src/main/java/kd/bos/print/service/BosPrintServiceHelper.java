// Stand-in for the host platform: BosPrintServiceHelper, skeleton (grp6).
package kd.bos.print.service;

public class BosPrintServiceHelper {
}
