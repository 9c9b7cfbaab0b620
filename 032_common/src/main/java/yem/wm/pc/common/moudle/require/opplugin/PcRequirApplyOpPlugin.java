/*
 * Operation plugin for the purchase requirement application bill. onPreparePropertys makes sure
 * the fields read or written later are loaded. On save and submit it rejects approval numbers
 * containing Chinese characters, fills the approval number from the bill number in two cases, and
 * renumbers the entry lines' unique codes from it. After the "yem_purapply" operation it pushes
 * each bill to SAP through an ISC service flow via callSapPurApplication, records the sync status
 * and message on the bill and saves it; resDataHandle turns the flow's reply into a
 * success/message map.
 */
package yem.wm.pc.common.moudle.require.opplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import org.apache.commons.lang3.StringUtils;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;

/**
 * PC-采购需求申请单操作插件
 */
public class PcRequirApplyOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    /**
     * Static because the static SAP call and reply-parsing methods log through it.
     */
    private static final Log log = LogFactory.getLog(PcRequirApplyOpPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Operation plugins load only requested fields; without these, the entry codes, bill type,
        // org, bill number and SAP sync fields used below would be unavailable.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("yem_pc_xqsq_wlmx.yem_purchasecode");//需求行唯一码
        fieldKeys.add("yem_pc_xqsq_wlmx.yem_requniqcode");//需求行唯一码
        fieldKeys.add("yem_billtype");//单据类型
        fieldKeys.add("yem_kfmcode");//租约编码
        fieldKeys.add("yem_kfmpurplan");//租约号关联表体合同编号
        fieldKeys.add("yem_protype");
        fieldKeys.add("yem_planarea");
        fieldKeys.add("yem_bizorg");
        fieldKeys.add("yem_proexecu");
        fieldKeys.add("yem_biztime");
        fieldKeys.add("billno");
        fieldKeys.add("seq");
        fieldKeys.add("org");
        fieldKeys.add("yem_sapretrunnumber");
        fieldKeys.add("yem_syncsapstatus");
        fieldKeys.add("yem_syncsaplarge");
        fieldKeys.add("yem_syncsaplarge_tag");
    }

    /**
     * 保存、提交时校验审批号并维护需求唯一码
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        // Save and submit run the same validation and renumbering; other operations pass through
        // untouched.
        if ("submit".equals(operationKey) || "save".equals(operationKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            for (DynamicObject row : dataEntities) {
                String billno = row.getString("billno");
                //------校验审批号是否存在非法字符------
                String regex = "[\u4e00-\u9fa5]";
                Pattern pattern = Pattern.compile(regex);
                String yem_reqappnum = row.getString("yem_reqappnum");
                Matcher matcher = pattern.matcher(yem_reqappnum);
                if (matcher.find()) {
                    e.setCancelMessage("需求审批号中包含非法字符，请检查！");
                    e.setCancel(true);
                    // Returns on the first bad bill, so later bills in the batch are neither
                    // checked nor renumbered.
                    return;
                }
                //--------------赋值审批号------------------
                DynamicObject yemBizorg = row.getDynamicObject("yem_bizorg");
                DynamicObject billType = row.getDynamicObject("yem_billtype");
                if (billType != null) {
                    String billTypeName = billType.getString("number");
                    // For this bill type the approval number is always replaced by the bill
                    // number, even when the user entered one; the local variable is updated too so
                    // the renumbering below uses the new value.
                    if ("yem_pc_reqapplybill_xm".equals(billTypeName)) {
                        row.set("yem_reqappnum", billno);
                        yem_reqappnum = billno;
                    }
                }
                if (yemBizorg != null) {
                    String yemBizorgNumber = yemBizorg.getString("number");
                    // For the business org with this number the bill number is used only when no
                    // approval number was entered.
                    if ("50133212".equals(yemBizorgNumber) && StringUtils.isEmpty(yem_reqappnum)) {
                        row.set("yem_reqappnum", billno);
                        yem_reqappnum = billno;
                    }
                }
                //维护需求唯一码
                if (!StringUtils.isEmpty(yem_reqappnum)) {
                    DynamicObjectCollection billentry = row.getDynamicObjectCollection("yem_pc_xqsq_wlmx");
                    for (int i = 0; i < billentry.size(); i++) {
                        // Codes follow line position, e.g. approval number "RA 01" with three
                        // lines gives "RA01-1", "RA01-2", "RA01-3"; whitespace is removed, and
                        // deleting or reordering lines changes the codes on the next save.
                        String value = StringUtils.deleteWhitespace(yem_reqappnum + "-" + (i + 1));
                        billentry.get(i).set("yem_purchasecode", value);
                        billentry.get(i).set("yem_requniqcode", value);
                    }
                }
            }
        }
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the "yem_purapply" operation talks to SAP; other operations skip the sync and the
        // extra save.
        if ("yem_purapply".equals(operationKey)) {
            for (DynamicObject dataEntity : dataEntities) {
                String prNumber = dataEntity.getString("billno");
                DynamicObject org = dataEntity.getDynamicObject("org");
                String sourceSys = org.getString("yem_sourcesys");
                // An empty code list skips the contract-flag updates, so only the bill number is
                // sent.
                Map<String, Object> objectMap = callSapPurApplication(prNumber, new ArrayList<String>(), sourceSys);
                Boolean success = (Boolean) objectMap.get("success");
                if (!success) {
                    // Sync status "C" marks failure and "B" success; the failure message is kept
                    // in both long-text fields and cleared again on success.
                    dataEntity.set("yem_syncsapstatus", "C");
                    dataEntity.set("yem_syncsaplarge", objectMap.get("message"));
                    dataEntity.set("yem_syncsaplarge_tag", objectMap.get("message"));
                    // The operation result is overwritten per bill, so with several bills the
                    // shown message is that of the last one.
                    getOperationResult().setSuccess(false);
                    getOperationResult().setMessage((String) objectMap.get("message"));
                    getOperationResult().setShowMessage(true);
                } else {
                    Set<String> keys = objectMap.keySet();
                    dataEntity.set("yem_syncsapstatus", "B");
                    if (keys.contains("sapreturnnumber")) {
                        dataEntity.set("yem_sapretrunnumber", objectMap.get("sapreturnnumber"));
                    }
                    dataEntity.set("yem_syncsaplarge", null);
                    dataEntity.set("yem_syncsaplarge_tag", null);
                    getOperationResult().setSuccess(true);
                    getOperationResult().setMessage(ResManager.loadKDString("同步成功", "PscRequirApplyOpPlugin_0",
                            "yem-pur", new Object[0]));
                    getOperationResult().setShowMessage(true);
                }
            }
            // Saves all bills after the loop so the sync status, message and SAP number are
            // persisted whether or not the call succeeded.
            SaveServiceHelper.save(dataEntities);
        }
    }

    /**
     * 调用sap采购申请
     */
    public static Map<String, Object> callSapPurApplication(String prNumber, List<String> uniqCodes, String sysSource) {
        // For each unique code, flags matching purchase requisition lines and then the requirement
        // lines sharing their purchase codes as having a contract, then runs the SAP flow for
        // prNumber and returns "success", "message" and possibly "sapreturnnumber".
        Map<String, Object> res = new HashMap<>();
        String requisitionProps = DynamicObjectUtil.getSelectfieldsFast("yem_pc_purrequisition", new String[]{"yem_pc_cgsq_wlmx"});
        for (String uniqCode : uniqCodes) {
            //查找采购申请进行是否创建合同标记
            DynamicObject[] reqApply = BusinessDataServiceHelper.load("yem_pc_purrequisition", requisitionProps, new QFilter[]{new QFilter("yem_pc_cgsq_wlmx.yem_requniqcode", "=", uniqCode)});
            //根据物料唯一码
            for (DynamicObject reqObj : reqApply) {
                //更新采购申请表体创建合同标记
                DynamicObjectCollection materialEntry = reqObj.getDynamicObjectCollection("yem_pc_cgsq_wlmx");
                // Collects the purchase codes of the requisition lines just flagged; these link
                // back to the requirement bill lines.
                Set<String> set = new HashSet<>();
                for (DynamicObject materialRow : materialEntry) {
                    String reqUniqCode = materialRow.getString("yem_requniqcode");
                    if (uniqCode.equals(reqUniqCode)) {
                        materialRow.set("yem_createcontract", true);
                        set.add(materialRow.getString("yem_purchasecode"));
                    }
                }
                SaveServiceHelper.update(reqObj);
                //查找需求申请进行更新
                String purProps = DynamicObjectUtil.getSelectfieldsFast("yem_pc_requirapplybill", new String[]{"yem_pc_xqsq_wlmx"});
                // Loads requirement bills having any line whose purchase code is in the set, then
                // flags only those lines.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("yem_pc_requirapplybill", purProps, new QFilter[]{new QFilter("yem_pc_xqsq_wlmx.yem_purchasecode", "in", set)});
                for (DynamicObject dynamicObject : dynamicObjects) {
                    DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("yem_pc_xqsq_wlmx");
                    for (DynamicObject object : dynamicObjectCollection) {
                        if (set.contains(object.getString("yem_purchasecode"))) {
                            object.set("yem_createcontract", true);
                        }
                    }
                    SaveServiceHelper.update(dynamicObject);
                }
            }
        }
        List<Object> inputs = Collections.singletonList(prNumber);
        Object result = null;
        String serviceFlow = "";
        try {
            // Source system "SAP100" selects the TFM variant of the flow; any other value,
            // including null, uses the default flow.
            if ("SAP100".equals(sysSource)) {
                serviceFlow = "YEM_CMOC_purApplicationTFM";
            } else {
                serviceFlow = "YEM_CMOC_purApplication";
            }
            // Calls IscFlowService.execute of the "isc"/"iscb" app with the flow name and a
            // one-element argument list holding the bill number.
            result = DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService", "execute",
                    new Object[]{serviceFlow, inputs});
        } catch (Exception ex) {
            log.error(ex);
            res.put("success", false);
            res.put("message", ex.getMessage());
            return res;
        }
        return resDataHandle(result);
    }

    /**
     * Starts from a failure with a generic "abnormal return value" message, which stays if the
     * reply lacks output.result or that list is empty. Elements are checked in order: the first
     * with success false returns its message at once; otherwise success is set and sapreturnnumber
     * overwritten, so the last element's number wins. Example:
     * [{success:true,sapreturnnumber:"A"},{success:false,message:"m"}] gives failure "m".
     */
    private static Map<String, Object> resDataHandle(Object result) {
        Map<String, Object> resMap = (Map<String, Object>) result;
        Map<String, Object> map = new HashMap<>();
        map.put("success", false);
        map.put("message", ResManager.loadKDString("接口返回值异常", "PscRequirApplyOpPlugin_1",
                "yem-pur", new Object[0]));
        if (YEM.isNotEmpty(resMap)) {
            Object outPut = resMap.get("output");
            if (YEM.isNotEmpty(outPut)) {
                Map<String, Object> outMap = (Map<String, Object>) outPut;
                Object res = outMap.get("result");
                if (res != null) {
                    // 列表
                    String jsonString = SerializationUtils.toJsonString(res);
                    JSONArray objects = JSONObject.parseArray(jsonString);
                    for (Object object : objects) {
                        JSONObject obj = (JSONObject) object;
                        if (!obj.getBoolean("success")) {
                            String message = obj.getString("message");
                            log.error("调用SAP采购申请接口失败：" + message);
                            // 返回的数据存在失败时返回前端客户端所需的信息
                            map.put("success", false);
                            map.put("message", message);
                            return map;
                        }
                        // 若没有失败则将成功默认传回
                        map.put("success", true);
                        map.put("message", ResManager.loadKDString("请求成功", "PscRequirApplyOpPlugin_2",
                                "yem-pur", new Object[0]));
                        //返回SAP采购申请号
                        map.put("sapreturnnumber", obj.get("sapreturnnumber"));
                    }
                }
            }
        }
        return map;
    }
}
