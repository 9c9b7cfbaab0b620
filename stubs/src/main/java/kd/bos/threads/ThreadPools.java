// Stand-in for the host platform: ThreadPools, skeleton (grp6).
package kd.bos.threads;

public class ThreadPools {
}
