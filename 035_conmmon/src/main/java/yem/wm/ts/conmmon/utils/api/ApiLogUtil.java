/*
 * Records one interface call as one log document. The constructor creates the record with its id,
 * coded number, URL, organisation and user. logRequest stores the outgoing texts and start time,
 * then logResponse adds the reply texts and elapsed time. Each step saves the same record again,
 * and logResponse reads the start time that logRequest sets, so that order is required. A failed
 * save only writes the texts to the error log.
 */
package yem.wm.ts.conmmon.utils.api;

import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import yem.base.common.utils.YEM;

/*
 * 接口调用日志工具类
 */
public class ApiLogUtil {

    private final String number;  // 日志编号
    private final long id;  // 日志id
    private final DynamicObject logObject;  // 日志对象
    private Date start;  // 请求开始时间
    private final Log log = LogFactory.getLog(ApiLogUtil.class);

    /**
     * 初始化日志对象
     * @param url 接口地址
     */
    public ApiLogUtil(String url) {
        logObject = BusinessDataServiceHelper.newDynamicObject("yem_ts_apilog");
        // The id is set explicitly so both later saves hit the same record and log lines can quote
        // it.
        id = DB.genGlobalLongId();
        long orgId = YEM.getCurrentOrgId();
        // The number comes from this entity's code rule, scoped to the current organisation id.
        number = CodeRuleServiceHelper.getNumber("yem_ts_apilog",logObject,String.valueOf(orgId));
        logObject.set("billstatus","A");
        logObject.set("yem_url",url);
        logObject.set("org",orgId);  // 组织
        logObject.set("creator",YEM.getCurrentUserId());  // 操作者
        logObject.set("id",id);
        logObject.set("billno",number);
    }

    /**
     * 保存请求日志
     * @param origin 未加密报文
     * @param crypt 加密后报文
     */
    public void logRequest(String origin, String crypt) {
        start = new Date();
        logObject.set("createtime",start);  // 请求开始时间
        logObject.set("yem_req_srt_tag",origin);
        logObject.set("yem_reqenencode_str_tag",crypt);
        boolean success = save();
        if(!success){
            log.error("保存请求日志失败！");
            log.error("[REQUEST][{}][{}] origin: {}",id,number,origin);
            log.error("[REQUEST][{}][{}] crypt: {}",id,number,crypt);
        }
    }

    /**
     * 保存响应日志
     * @param origin 未加密报文
     * @param decrypt 解密后报文
     */
    public void logResponse(String origin, String decrypt) {
        Date end = new Date();
        // Elapsed time is in milliseconds; if logRequest never ran, start is null and this line
        // throws.
        logObject.set("yem_time",end.getTime() - start.getTime());  // 接口用时
        logObject.set("yem_resp_srt_tag",origin);
        logObject.set("yem_respdecode_str_tag",decrypt);
        boolean success = save();
        if(!success){
            log.error("保存响应日志失败！");
            log.error("[RESPONSE][{}][{}] origin: {}",id,number,origin);
            log.error("[RESPONSE][{}][{}] decrypt: {}",id,number,decrypt);
        }
    }

    /** 执行保存操作 */
    private boolean save(){
        try {
            OperateOption option = YEM.getOption();
            option.setVariableValue("mutex_ignoremodify", Boolean.toString(false));
            OperationResult result = OperationServiceHelper.executeOperate("save","yem_ts_apilog",new DynamicObject[]{logObject},option);
            // A save that runs but reports failure returns false, the same as one that throws.
            return result.isSuccess();
        }catch (Exception e){
            e.printStackTrace();
            log.error("执行保存操作失败！");
        }
        return false;
    }
}
