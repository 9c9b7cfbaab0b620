// Stand-in for the host platform: Instance, skeleton (grp6).
package kd.bos.instance;

public class Instance {
}
