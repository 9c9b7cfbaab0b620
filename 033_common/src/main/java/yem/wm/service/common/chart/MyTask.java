/*
 * Simulated progress worker for CustomsErrorRate: on a pool thread it restores the request
 * context, raises a counter by one every 100 ms up to 100, writes it to the page cache, and stops
 * early once the page's start flag reads "false".
 */
package yem.wm.service.common.chart;

import kd.bos.context.RequestContext;
import kd.bos.mvc.cache.PageCache;

import yem.base.common.utils.StringUtils;

class MyTask implements Runnable {
    private RequestContext rc;
    String pageId;

    public MyTask(RequestContext rc,String pageId)
    {
        this.rc=rc;
        this.pageId=pageId;
    }

    @Override
    public void run() {
        // The request context is thread-bound, so it must be set on the pool thread before any
        // framework call.
        RequestContext.set(rc);
        doTask();
    }

    private void doTask()
    {
        int progress=0;

        while(progress<100)
        {
            try {
                // An interruption is only printed; the loop goes on counting.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            progress++;
            // The key names match CustomsErrorRate's cache constants, so both sides read the same
            // entries.
            PageCache pageCache = new PageCache(pageId);
            pageCache.put("progress", String.valueOf(progress));

            if(isStop(pageCache))
            {
                break;
            }
        }

    }

    private boolean  isStop(PageCache pageCache)
    {
        String startProgress=pageCache.get("startprogress");
        return StringUtils.isNotEmpty(startProgress)&&startProgress.equals("false");
    }
}
