/*
 * Creates or updates entrustment-agency bills from a pushed JSON batch and returns a single
 * summary result. Each row under responseData.rows is matched to an existing bill whose billno
 * equals its consignNoL. A missing bill whose status is "1" is created as approved, with its org
 * resolved from company info by tradeCode; a matched bill is reloaded and updated instead. Both
 * paths go through getOperationResult, which copies the row fields and stepId flags and then runs
 * "save". Counters and a running message are folded into one map by Map, which is returned inside
 * a one-element list.
 */
package yem.wm.ca.affairs.webapi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.jetbrains.annotations.NotNull;

/**
 * 新增修改委托代理api，根据单据是否已存在及状态判断需要新增或者修改
 **/
@ApiController(value = "cusdecAddUpdata", desc = "新增委托代理api")
public class PcdletterAdd {
    @ApiPostMapping(value = "/cusdecAddUpdata")
    public CustomApiResult<Object> cusdecAddUpdata(@ApiParam("入参") @NotNull String jsion, @ApiParam("单据标识") @NotNull String entityName) throws IOException {
        List<Object> resultlist = Collections.synchronizedList(new ArrayList<>());
        // Holds the outcome of the most recently saved row only, and is later combined with
        // hasFail, so earlier failures are not lost when a later row succeeds.
        boolean BollISSucces = false; // true:成功,False:失败
        boolean hasFail = false;
        String ErrMassage = "";
        String FID = "";
        String billno = "";
        JSONObject jsonData = new JSONObject();
        jsonData.put("jsion", jsion);
        jsonData.put("entityName", entityName);
        int CG = 0;
        int up = 0;
        try {
            //获取消息JSON
            JSONObject jsonObj = JSONObject.parseObject(jsion);
            JSONObject responseData = (JSONObject) jsonObj.get("responseData");
            JSONArray rows = (JSONArray) responseData.get("rows");
            for (Object object : rows) {

                JSONObject row = (JSONObject) object;

                String status = (String) row.get("status");

                // Only the id is loaded here, which is enough to decide between create and update.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(entityName, "id", new QFilter[]{(new QFilter("billno", "=", row.get("consignNoL")))});

                // A stepId shorter than 8 characters makes substring throw; the catch block then
                // ends the whole batch, and rows saved before it stay saved. For example,
                // "AB12345678" becomes "12345678".
                String stepId = (String) row.get("stepId");
                //只要后8位数
                stepId = stepId.substring(stepId.length() - 8);
                //不存在且状态为1时新增，存在就执行修改的操作
                if (dynamicObject == null && "1".equals(status)) {
                    //不存在就新增
                    DynamicObject yem_ca_pcdletter = BusinessDataServiceHelper.newDynamicObject(entityName);

                    yem_ca_pcdletter.set("billno", row.get("consignNoL"));
                    //单据状态设置为审批通过
                    yem_ca_pcdletter.set("billstatus", "C");
                    //根据企业编码查询对应的组织
                    String tradeCode = (String) row.get("tradeCode");
                    // Stays null when tradeCode is absent or no company matches, so the new bill
                    // is saved without an org.
                    Object obj = null;
                    if (tradeCode != null) {
                        QFilter filter = new QFilter("yem_terprisecode", "=", tradeCode);
                        //查询企业基础资料
                        DynamicObject companyinfo = BusinessDataServiceHelper.loadSingle("yem_ca_companyinfo", "id,name,number,yem_erporg", new QFilter[]{filter});

                        //获取到对应的组织
                        if (companyinfo != null) {
                            obj = companyinfo.getDynamicObject("yem_erporg");
                        }
                    }

                    //设置组织
                    yem_ca_pcdletter.set("org", obj);
                    OperationResult Operate = getOperationResult(yem_ca_pcdletter, row, stepId);
                    if (Operate.isSuccess()) {
                        billno = yem_ca_pcdletter.getString("billno");
                        BollISSucces = true;
                        FID = yem_ca_pcdletter.getString("id");

                    } else {
                        BollISSucces = false;
                        // On the first failure the success summary is discarded, and each later
                        // failure is appended. After failures on rows X and Y, the message is
                        // "\n…【X】…\n…【Y】…".
                        ErrMassage = (hasFail ? ErrMassage : "") + "\n" + "委托代理【" + row.get("consignNoL") + "】保存失败！";
                        hasFail = true;
                    }
                    // Counts attempted creates, whether the save succeeded or not; up does the
                    // same for updates.
                    CG++;
                } else if (dynamicObject != null) {
                    //否则直接修改数据库中的数据
                    dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(dynamicObject.getLong("id")), dynamicObject.getDynamicObjectType().getName());
                    //保存单据
                    OperationResult Operate = getOperationResult(dynamicObject, row, stepId);
                    if (Operate.isSuccess()) {
                        billno = dynamicObject.getString("billno");
                        BollISSucces = true;
                        FID = dynamicObject.getString("id");
                    } else {
                        BollISSucces = false;
                        ErrMassage = (hasFail ? ErrMassage : "") + "\n" + "委托代理【" + row.get("consignNoL") + "】保存失败！";
                        hasFail = true;
                    }
                    up++;
                }
                // While no row has failed, the summary is rebuilt after every row. For example,
                // after 2 creates and 1 update it reads 新增【2】, 修改【1】.
                if (!hasFail) {
                    ErrMassage = "\n" + "同步成功,新增【" + CG + "】条数据，修改【" + up + "】条数据！";
                }

            }
        } catch (Exception e) {
            //报错误就接收错误信息
            ErrMassage = e.getMessage();
            // Any parse, cast or save exception stops the loop here and replaces the message with
            // the exception text.
            hasFail = true;
        }

        // The result is true only if no row failed and the last saved row succeeded. An empty rows
        // array therefore yields false with an empty message.
        Map<String, Object> resultMap = Map(BollISSucces && !hasFail, FID, billno, ErrMassage);
        resultlist.add(resultMap);

        return CustomApiResult.success(resultlist);
    }

    //静态方法用于设置数据库字段独立处理
    private static OperationResult getOperationResult(DynamicObject dynamicObject, JSONObject row, String stepId) {
        dynamicObject.set("yem_tradename", row.get("tradeName"));
        dynamicObject.set("yem_trsocialcrecode", row.get("trSocialCreCode"));
        dynamicObject.set("yem_tradecode", row.get("tradeCode"));
        dynamicObject.set("yem_consigncorper", row.get("consignCorpEr"));
        // Fixed to "A" on every save, regardless of the incoming row.
        dynamicObject.set("yem_statusname", "A");
        dynamicObject.set("yem_agreementindex", row.get("agreementIndex"));
        dynamicObject.set("yem_begindate", row.get("beginDate"));
        dynamicObject.set("yem_autoaffirmcmb", row.get("autoAffirm"));
        dynamicObject.set("yem_agentname", row.get("agentName"));
        dynamicObject.set("yem_agsocialcrecode", row.get("agSocialCreCode"));
        dynamicObject.set("yem_agentcode", row.get("agentCode"));
        dynamicObject.set("yem_agopname", row.get("agOpName"));
        dynamicObject.set("yem_consignnol", row.get("consignNoL"));
        dynamicObject.set("yem_enddate", row.get("endDate"));
        dynamicObject.set("yem_consigntypecmb", row.get("consignType"));
        dynamicObject.set("yem_expiremonths", row.get("expireMonths"));


//        根据参数stepId的值来设置dynamicObject的checkbox值
        for (int i = 0; i < stepId.length(); i++) {
            char c = stepId.charAt(i);
            if (i < 2) {
                dynamicObject.set("yem_checkbox" + (i + 1), c);
            } else {
                dynamicObject.set("yem_checkboxfield" + i, c);
            }
        }

        //保存单据
        return OperationServiceHelper.executeOperate("save", dynamicObject.getDynamicObjectType().getName(), new DynamicObject[]{dynamicObject}, OperateOption.create());
    }

    public Map<String, Object> Map(boolean BollISSucces, String FID, String billno, String ErrMassage) {
        // The description is assembled by plain string concatenation, and billno is carried only
        // in its own map entry.
        String description = "{\"data\":{\"BollISSucces\":\"" + BollISSucces + "\"," + "\"FID\":\"" + FID + "\"," + "\"ErrMassage\": \"" + ErrMassage + "\"}}";
        // 返回参数
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("description", description);
        resultMap.put("result", BollISSucces);
        resultMap.put("billno", billno);
        return resultMap;
    }
}
