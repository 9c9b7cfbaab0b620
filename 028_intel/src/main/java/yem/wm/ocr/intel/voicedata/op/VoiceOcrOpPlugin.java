/*
 * Starts one real-time VoiceOcrTask job for each record the operation processed, then stamps the
 * record with the job's task id and submit time. onPreparePropertys makes sure the written fields
 * are loaded. afterExecuteOperationTransaction then runs after the operation's transaction,
 * building the job parameters from the record and its linked recognition setting.
 */
package yem.wm.ocr.intel.voicedata.op;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.executor.JobClient;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.wm.ocr.intel.voicedata.task.VoiceOcrTask;

public class VoiceOcrOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 单据认领字段集合
        List<String> fieldKeys = e.getFieldKeys();
        // Entities passed to the plugin may lack fields that are not listed here. yem_taskid and
        // yem_submitdate are needed because afterExecuteOperationTransaction sets them.
        fieldKeys.add("yem_taskid");
        fieldKeys.add("yem_recognize");
        fieldKeys.add("yem_json");
        fieldKeys.add("yem_submitdate");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // 参数1，事务执行后的单据数据包
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            Object pkValue = dataEntity.getPkValue();
            Map<String, Object> jobParams = new HashMap<>();
            // 任务参数
            jobParams.put("pkId", pkValue);
            DynamicObject yem_recognize = dataEntity.getDynamicObject("yem_recognize");
            // With no linked setting, the job receives only pkId, and formid, yem_json, yem_remark
            // and yem_markdown are absent from the map.
            if (yem_recognize != null) {
                // Reloading the setting by key and entity name makes nested values such as
                // yem_formid.number readable whatever the operation package carried.
                yem_recognize = BusinessDataServiceHelper.loadSingle(yem_recognize.getPkValue(),
                        yem_recognize.getDynamicObjectType().getName());
                String number = yem_recognize.getString("yem_formid.number");
                jobParams.put("formid", number);
                jobParams.put("yem_json", yem_recognize.getString("yem_json_tag"));
                jobParams.put("yem_remark", yem_recognize.getString("yem_remark"));
                jobParams.put("yem_markdown", yem_recognize.getBoolean("yem_markdown"));
            }
            JobInfo jobInfo = new JobInfo();
            // 实时调度
            jobInfo.setNumber(VoiceOcrTask.class.getSimpleName());
            jobInfo.setlName(new LocaleString("智能识别后台作业"));
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setParams(jobParams);
            jobInfo.setAppId("yem_ocr");
            jobInfo.setTaskClassname(VoiceOcrTask.class.getName());
            jobInfo.setRunConcurrently(true);
            String taskId = JobClient.dispatch(jobInfo);
            dataEntity.set("yem_submitdate", new Date());
            dataEntity.set("yem_taskid", taskId);
            // A separate update persists the id and date outside the operation's save. If dispatch
            // throws, the loop stops and later records get no task id.
            SaveServiceHelper.update(dataEntity);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }
}
