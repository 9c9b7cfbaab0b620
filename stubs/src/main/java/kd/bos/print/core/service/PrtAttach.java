// Stand-in for the host platform: PrtAttach, skeleton (grp6).
package kd.bos.print.core.service;

public class PrtAttach {
}
