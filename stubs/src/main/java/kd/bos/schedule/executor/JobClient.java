// Stand-in for the host platform: JobClient, skeleton (grp5).
package kd.bos.schedule.executor;

public class JobClient {
}
