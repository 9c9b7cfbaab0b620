/*
 * Shows the current organisation's repair-note counts in labels and drives a progress bar that
 * displays the yearly error rate. afterCreateNewData fills the labels and calls start, which sets
 * two page-cache flags and hands a MyTask to a static single-thread pool. The framework then polls
 * onProgress, which reads those flags and, once a progress value is cached, recomputes the rate
 * with getProgress. When the rate reaches 100 or more, stop writes "false" to the start flag,
 * which also ends the MyTask loop polling the same page cache.
 */
package yem.wm.service.common.chart;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

import yem.wm.conmmon.common.DateUtils;
import yem.base.common.utils.StringUtils;

/**
 * 差错率
 */
public class CustomsErrorRate extends AbstractBillPlugIn implements ProgresssListener {
    private static final String KEY_PROGRESSBAR = "yem_errorrate";
    public static final String CACHEKEY_PROGRESS = "progress";
    public static final String CACHEKEY_STARTPROPGRESS = "startprogress";

    /**
     * The pool is static with one thread, so tasks from every open page share it and run one after
     * another.
     */
    private static ThreadPool threadPool = ThreadPools.newFixedThreadPool("CustomsErrorRate",1);

    @Override
    public void afterCreateNewData(EventObject e) {
        // 删除报文差错数量
        long userOrgid = RequestContext.get().getOrgId();
        // Repair notes are counted separately for the two modification types; each label is set
        // only when its count is above zero, so a zero count leaves the label's existing text.
        QFilter deletqFilter = new QFilter("yem_decmodtypename", "=", "撤销申请");
        deletqFilter.and(new QFilter("org.id", "=", userOrgid));
        DynamicObject[] deleterepairnote = BusinessDataServiceHelper.load("yem_ca_repairnote","id,billno",new QFilter[]{deletqFilter},null);

        if (deleterepairnote.length > 0) {
            Label deletemonad = this.getControl("yem_deletemonad");
            deletemonad.setText(String.valueOf(deleterepairnote.length));
        }

        // 修改报文差错数量
        QFilter changeqFilter = new QFilter("yem_decmodtypename", "=", "修改申请");
        changeqFilter.and(new QFilter("org.id", "=", userOrgid));
        DynamicObject[] changerepairnote = BusinessDataServiceHelper.load("yem_ca_repairnote","id,billno",new QFilter[]{changeqFilter},null);


        if (changerepairnote.length > 0) {
            Label changemonad = this.getControl("yem_changemonad");
            changemonad.setText(String.valueOf(changerepairnote.length));
        }

        // 总计报文差错数量
        Label totalerror = this.getControl("yem_totalerror");
        // The total is the sum of both counts and is written even when it is zero.
        totalerror.setText(String.valueOf(deleterepairnote.length + changerepairnote.length));
        start();


    }

    // 更新进度条
    @Override
    public void onProgress(ProgressEvent event) {
        // A blank start flag means start has not run on this page yet, so the bar stays at 0.
        String startProgress = getPageCache().get(CACHEKEY_STARTPROPGRESS);
        if(StringUtils.isBlank(startProgress)) {
            event.setProgress(0);
            return;
        }

        int progress = 0;
        String cacheProgress = getPageCache().get(CACHEKEY_PROGRESS);
        // The cached value only signals that the task has begun; the displayed progress is the
        // recomputed error rate, not the counter MyTask writes.
        if(StringUtils.isNotEmpty(cacheProgress)) {
            progress = this.getProgress();
        }
        // A rate of 100 or more is shown as 99 and marks the run stopped through the page cache.
        if (progress >= 100) {
            progress = 99;
            stop();
        }
        if(startProgress.equals("false")){
        }

        event.setProgress(progress);
    }

    // 计算报关报文差错率
    public int getProgress() {
        long userOrgid = RequestContext.get().getOrgId();
        // 获取当前年份
        Date StartDate = DateUtils.getCurrentFirstOfYear();
        Date EndDate = DateUtils.getCurrentLastOfYear();
        int progress = 0;
        // 1、获取所有进出口申报单据
        QFilter cusdecqFilter = new QFilter("org.id", "=", userOrgid);
        cusdecqFilter.and(new QFilter("yem_fddatets", ">=", StartDate));
        cusdecqFilter.and(new QFilter("yem_fddatets", "<=", EndDate));


        DynamicObject[] cusdec = BusinessDataServiceHelper.load("yem_ca_cusdec","id,billno,yem_entryid",new QFilter[]{cusdecqFilter},null);
        if (cusdec.length > 0) {
            int sumcusdec = cusdec.length;

            // 2、获取本年的修撤单
            QFilter RepairqFilter = new QFilter("org.id", "=", userOrgid);
            RepairqFilter.and(new QFilter("yem_ddate", ">=", StartDate));
            RepairqFilter.and(new QFilter("yem_ddate", "<=", EndDate));

            DynamicObject[] repairnote = BusinessDataServiceHelper.load("yem_ca_repairnote","id,billno,yem_decmodtypename",new QFilter[]{RepairqFilter},null);

            if (repairnote.length > 0) {
                int sumrepairnote =repairnote.length;

                DecimalFormat df = new DecimalFormat("0.00");
                // 3 repair notes over 40 declarations give 7.5, formatted as "7.50", which rounds
                // half-up to 8.
                String errorRatio = df.format((float) sumrepairnote / sumcusdec * 100);
                BigDecimal errorRate = new BigDecimal(errorRatio);

                progress = Integer.valueOf(errorRate.setScale(0, BigDecimal.ROUND_HALF_UP).toString());
            }
        }
        return progress;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        ProgressBar p= this.getView().getControl(KEY_PROGRESSBAR);
        p.addProgressListener(this);
    }

    /**
     * Flags are written before the task is queued so that onProgress and MyTask both see a running
     * state from the first poll.
     */
    private void start() {
        ProgressBar p= this.getView().getControl(KEY_PROGRESSBAR);
        p.start();

        //把两个缓存标识设置开始值.
        getPageCache().put(CACHEKEY_STARTPROPGRESS, "true");
        getPageCache().put(CACHEKEY_PROGRESS, "0");

        // The request context and page id are passed in because the task runs on a pool thread and
        // reopens the page cache by id.
        MyTask myTask=new MyTask(RequestContext.get(),getView().getPageId());
        threadPool.execute(myTask);

    }

    private void stop() {
        getPageCache().put(CACHEKEY_STARTPROPGRESS, "false");
    }


}
