// Stand-in for the host platform: DLock, skeleton (grp6).
package kd.bos.dlock;

public class DLock {
}
