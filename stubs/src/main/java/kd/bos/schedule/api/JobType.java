// Stand-in for the host platform: JobType, skeleton (grp5).
package kd.bos.schedule.api;

public class JobType {
}
