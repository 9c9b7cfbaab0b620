// Stand-in for the host platform: Uuid16, skeleton (grp1).
package kd.bos.dataentity.utils;

public class Uuid16 {
}
