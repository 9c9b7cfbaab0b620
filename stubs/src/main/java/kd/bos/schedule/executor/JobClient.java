// Stand-in for the host platform: dispatches background jobs (queued; stubs.host.TaskHost runs them).
package kd.bos.schedule.executor;

import kd.bos.schedule.api.JobInfo;
import stubs.host.TaskHost;

public class JobClient {
    public static String dispatch(JobInfo jobInfo) {
        return TaskHost.dispatch(jobInfo);
    }
}
