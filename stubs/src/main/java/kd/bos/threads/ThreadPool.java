// Stand-in for the host platform: ThreadPool, skeleton (grp6).
package kd.bos.threads;

public class ThreadPool {
}
