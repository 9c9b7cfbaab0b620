// Stand-in for the host platform: runs background tasks (AbstractTask) and the jobs dispatched to JobClient.
package stubs.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.id.ID;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;

public final class TaskHost {
    private static final List<JobInfo> QUEUE = new ArrayList<>();
    private static final List<JobInfo> DISPATCHED = new ArrayList<>();

    private TaskHost() {
    }

    /** Runs a task class with the given params in the given context (null = the current one); exceptions propagate. */
    public static void run(String taskClassName, Map<String, Object> params, RequestContext context) {
        run(taskClassName, params, context, ID.genStringId());
    }

    public static void run(String taskClassName, Map<String, Object> params) {
        run(taskClassName, params, null);
    }

    private static void run(String taskClassName, Map<String, Object> params, RequestContext context, String taskId) {
        AbstractTask task = (AbstractTask) Operations.newInstance(taskClassName);
        task.setTaskId(taskId);
        RequestContext rc = context != null ? context : RequestContext.get();
        RequestContext before = RequestContext.get();
        RequestContext.set(rc);
        try {
            task.execute(rc, params != null ? params : new HashMap<>());
        } finally {
            RequestContext.set(before);
        }
    }

    /** JobClient.dispatch: queues the job (it runs on runDispatched()) and returns its task id. */
    public static synchronized String dispatch(JobInfo job) {
        if (job.getId() == null) {
            job.setId(ID.genStringId());
        }
        QUEUE.add(job);
        DISPATCHED.add(job);
        return job.getId();
    }

    /** Every job dispatched so far (run or not). */
    public static synchronized List<JobInfo> dispatched() {
        return new ArrayList<>(DISPATCHED);
    }

    /** Runs the queued jobs in order (jobs they dispatch run too); task id -> the exception it threw, or null. */
    public static Map<String, Throwable> runDispatched() {
        Map<String, Throwable> out = new LinkedHashMap<>();
        while (true) {
            JobInfo job;
            synchronized (TaskHost.class) {
                if (QUEUE.isEmpty()) {
                    return out;
                }
                job = QUEUE.remove(0);
            }
            try {
                // Jobs run here only when runDispatched is called, in the calling thread and the
                // caller's request context, while the platform's scheduler runs dispatched jobs on
                // its own.
                run(job.getTaskClassname(), job.getParams(), null, job.getId());
                out.put(job.getId(), null);
            } catch (RuntimeException e) {
                out.put(job.getId(), e);
            }
        }
    }

    public static synchronized void clear() {
        QUEUE.clear();
        DISPATCHED.clear();
    }
}
