// Stand-in for the host platform: thread pools; tasks run on daemon threads with the caller's request context.
package kd.bos.threads;

import kd.bos.context.RequestContext;

public class ThreadPools {
    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(name, size);
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        RequestContext rc = RequestContext.get();
        Thread t = new Thread(() -> {
            RequestContext.set(rc);
            task.run();
        }, name);
        t.setDaemon(true);
        t.start();
    }
}
