// Stand-in for the host platform: JobInfo, skeleton (grp5).
package kd.bos.schedule.api;

public class JobInfo {
}
