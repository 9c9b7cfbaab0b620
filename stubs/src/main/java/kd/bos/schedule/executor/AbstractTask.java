// Stand-in for the host platform: AbstractTask, skeleton (grp5).
package kd.bos.schedule.executor;

public class AbstractTask {
}
