/*
 * Exposes a POST endpoint that takes a JSON array of customs code rows and creates a yem_bd_hscode
 * record for each code not yet stored, filling its names, units, control codes and rates from the
 * row. Rows are handled in order: look the code up by number, build and save a new record if it is
 * absent, then pass the outcome to ProcessingResult. ProcessingResult appends one result map to
 * the shared list and writes an API log entry. The reply is built with CustomApiResult.success, so
 * callers read each row's outcome from the result and description entries of the list.
 */
package yem.wm.ca.affairs.webapi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.drew.lang.annotations.NotNull;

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

import yem.wm.conmmon.common.ApilogUtils;
import yem.base.common.utils.StringUtils;

@ApiController(value = "SynHsCode", desc = "同步海关编码")
public class SynHsCode {

    /**
     * 同步海关编码api接口
     */
    @ApiPostMapping(value = "/SynHsCode")
    public CustomApiResult<Object> doCustomService(@ApiParam("入参") @NotNull String jsion,
            @ApiParam("单据标识") @NotNull String entityName) {
        // Shared with ProcessingResult, which adds one map per handled row, or a single map when
        // the array is empty or an exception is caught.
        List<Object> resultlist = Collections.synchronizedList(new ArrayList<Object>());
        boolean BollISSucces = false;
        String ErrMassage = StringUtils.getEmpty();
        String FID = StringUtils.getEmpty();
        // Kept outside the loop so the catch block can log the code of the row that was being
        // handled when the exception was raised.
        String Hscode = StringUtils.getEmpty();

        try {
            JSONArray rows = JSONObject.parseArray(jsion);
            // An empty array still yields one failure entry, so the caller gets at least one map
            // when no exception occurs.
            if (rows.size() > 0) {
                for (int j = 0; j < rows.size(); j++) {
                    JSONObject rowData = rows.getJSONObject(j);
                    // 每行单独记录结果
                    BollISSucces = false;
                    // Reset per row so a skipped or failed row does not report the id saved for
                    // the previous row.
                    FID = StringUtils.getEmpty();
                    Hscode = rowData.getString("hscode"); // 海关编码
                    QFilter numberFilter = new QFilter("number", "=", Hscode);

                    // Only id is loaded because the record is used just to test whether the code
                    // already exists.
                    DynamicObject hsCodeObj =
                            BusinessDataServiceHelper.loadSingle("yem_bd_hscode", "id", new QFilter[]{numberFilter});

                    // An existing code is never updated; that row is reported with result false,
                    // since the flag was reset at the top of the loop.
                    if (hsCodeObj == null) {
                        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("yem_bd_hscode");
                        bill.set("status", "C");
                        bill.set("enable", "1");
                        bill.set("number", Hscode); // 编码
                        bill.set("name", rowData.getString("cnName")); // 名称
                        bill.set("yem_enname", rowData.getString("enName")); // 英文名称
                        bill.set("yem_description", rowData.getString("noteS")); // 说明

                        String unit = rowData.getString("unit");
                        bill.set("yem_unit", unit); // 第一法定计量单位
                        QFilter unitfilter = new QFilter("name", "=", unit);
                        // The unit text is matched by exact name; when no unit has that name the
                        // reference field stays empty and the save still goes ahead.
                        DynamicObject unitBill = BusinessDataServiceHelper.loadSingle("bd_measureunits",
                                "id,name,number", new QFilter[]{unitfilter});
                        if (unitBill != null) {
                            bill.set("yem_legalfirst", unitBill); // 第一法定计量单位基础资料字段
                        }

                        String unit2 = rowData.getString("unit2");
                        bill.set("yem_unit2", unit2); // 二法单位
                        QFilter unit2filter = new QFilter("name", "=", unit2);
                        DynamicObject unit2Bill = BusinessDataServiceHelper.loadSingle("bd_measureunits",
                                "id,name,number", new QFilter[]{unit2filter});
                        if (unit2Bill != null) {
                            bill.set("yem_legaltwo", unit2Bill); // 二法单位基础资料字段
                        }

                        bill.set("yem_customs", rowData.getString("controlMa")); // 监管条件代码
                        bill.set("yem_inspector", rowData.getString("ciqMa")); // 检验检疫代码
                        bill.set("yem_element", rowData.getString("gmodel")); // 申报要素
                        bill.set("yem_g_model_required", rowData.getString("gmodelRequired")); // 申报要素必填标识
                        // The decimal rates are read with getBigDecimal, so a rate such as 2.5 keeps
                        // its fraction, while rates read with getString keep their text.
                        bill.set("yem_mfnimports", rowData.getBigDecimal("imLowRate")); // 最惠国进口税率
                        bill.set("yem_im_normal_rate", rowData.getString("imNormalRate")); // 普通进口税率
                        bill.set("yem_tentative", rowData.getBigDecimal("imTempRate")); // 进口暂定税率
                        bill.set("yem_vatrate", rowData.getString("imTaxRate")); // 进口增值税率
                        bill.set("yem_customer", rowData.getBigDecimal("imConsumeRate")); // 进口消费税率
                        bill.set("yem_rebaterate", rowData.getString("exReturnRate")); // 出口退税率
                        bill.set("yem_tariff", rowData.getBigDecimal("exNormalRate")); // 出口关税税率
                        bill.set("yem_ex_temp_rate", rowData.getString("exTempRate")); // 出口暂定税率
                        bill.set("yem_ex_special_rate", rowData.getBigDecimal("exSpecialRate")); // 出口特惠税率
                        // Runs the platform save operation rather than a plain store, so the save
                        // rules apply and a rejected record reaches the else branch.
                        OperationResult operationResult = OperationServiceHelper.executeOperate("save",
                                bill.getDynamicObjectType().getName(), new DynamicObject[]{bill}, OperateOption.create());

                        if (operationResult.isSuccess()) {
                            ErrMassage = "同步成功，单据编号为：" + Hscode;
                            BollISSucces = true;
                            // Read only after a successful save, so an id is reported only for
                            // rows that were stored.
                            FID = bill.getString("id");
                        } else {
                            BollISSucces = false;
                            ErrMassage = "海关编码保存失败！";
                        }
                    } else {
                        ErrMassage = "海关编码【" + Hscode + "】,已存在禁止新增！";
                    }
                    // Called once per row on every branch, so the list holds one map per handled
                    // row, in input order.
                    ProcessingResult(ErrMassage, BollISSucces, Hscode, FID, rowData, resultlist);
                }
            } else {
                ErrMassage = "获取到Json为空，获取失败";
                ProcessingResult(ErrMassage, BollISSucces, Hscode, FID, new JSONObject(), resultlist);
            }
        } catch (Exception e) {
            // An exception ends the loop: rows already handled keep their entries, while the
            // failing row and all later rows get no save.
            ErrMassage = e.getMessage();
            // An empty object is logged as the payload here, not the row that failed.
            ProcessingResult(ErrMassage, BollISSucces, Hscode, FID, new JSONObject(), resultlist);
        }

        return CustomApiResult.success(resultlist);
    }

    // 处理响应/日志记录
    public void ProcessingResult(String ErrMassage, boolean BollISSucces, String Hscode, String FID,
            JSONObject jsonData, List<Object> resultlist) {
        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("description", ErrMassage);
        resultMap.put("result", BollISSucces);
        // The billno key carries the customs code, not a bill number.
        resultMap.put("billno", Hscode);
        resultMap.put("FID", FID);
        resultlist.add(resultMap);
        String opdesc = "同步海关编码之ERP系统";
        // One log entry is written per call, so per row, tagged with the code as its key.
        ApilogUtils.Createlog(resultMap, Hscode, "单一窗口报关单", opdesc, "AddHsCode", jsonData);
    }
}
