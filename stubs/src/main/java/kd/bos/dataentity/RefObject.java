// Stand-in for the host platform: RefObject, skeleton (grp1).
package kd.bos.dataentity;

public class RefObject {
}
