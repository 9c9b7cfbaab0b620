/*
 * Creates a tax-refund customs declaration bill from a posted JSON document, unless a bill with
 * the same number already exists. The number is responseData.cardHeadVo.entryId. The bill is built
 * by JsonUtils.jsonToData using the yem_ca_billlogon registration numbered Cuslaration, then
 * saved. Every outcome, including exceptions, produces one result map that is returned and written
 * to the API log.
 */
package yem.wm.ca.affairs.webapi;

import com.alibaba.fastjson.JSONObject;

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

import yem.wm.conmmon.common.ApilogUtils;
import yem.wm.conmmon.common.JsonUtils;

@ApiController(value = "Cuslaration", desc = "创建退税报关单")
public class Cuslaration {
    @ApiPostMapping(value = "/Cuslaration")
    public CustomApiResult<Object> doCustomService(@ApiParam("入参") @NotNull String jsion, @ApiParam("单据标识") @NotNull String entityName) {
        List<Object> resultlist = Collections.synchronizedList(new ArrayList());
        boolean BollISSucces = false;
        //返回描述
        String ErrMassage = "";
        String FID = "";
        String billno = "";
        JSONObject jsonData = null;
        try {
            jsonData = JSONObject.parseObject(jsion);
            if (null != jsonData) {
                // responseData and cardHeadVo are both JSON strings, parsed in turn; a missing
                // level throws, and the exception message becomes the description.
                String entryId = JSONObject.parseObject(JSONObject.parseObject(jsonData.getString("responseData")).getString("cardHeadVo")).getString("entryId");
                QFilter filter1 = new QFilter("billno", "=", entryId);
                DynamicObject simpleBill1 = BusinessDataServiceHelper.loadSingle(entityName, "id", new QFilter[]{filter1});
                if (simpleBill1 == null) {
                    QFilter qFilter = new QFilter("billno", "=", "Cuslaration");
                    // Only checks that at least one registration with that number exists; the
                    // whole array is passed on to JsonUtils.jsonToData.
                    DynamicObject[] yem_ca_billlogon_s = BusinessDataServiceHelper.load("yem_ca_billlogon", "id,billno,billstatus", new QFilter[]{qFilter}, null);
                    if (yem_ca_billlogon_s != null && yem_ca_billlogon_s.length > 0) {
                        DynamicObject data = JsonUtils.jsonToData(jsonData.getString("responseData"), entityName, yem_ca_billlogon_s, entryId, JSONObject.parseObject(jsonData.getString("responseData")));
                        if (data != null) {
                            OperationResult Operate = OperationServiceHelper.executeOperate("save", data.getDynamicObjectType().getName(), new DynamicObject[]{data}, OperateOption.create());
                            if (Operate.isSuccess()) {
                                billno = data.getString("billno");
                                ErrMassage = "同步成功，单据编号为：" + billno;
                                BollISSucces = true;
                                FID = data.getString("id");
                            } else {
                                ErrMassage = "退税报关单保存失败！";
                            }
                        } else {
                            ErrMassage = "Json转DynamicObject失败，详情请联系管理员查看日志！";
                        }
                    } else {
                        ErrMassage = "未获取到关单注册注册编号为：【taxpayment】注册单据，Json转换失败！";
                    }
                } else {
                    ErrMassage = "退税报关单已存在单据编号为：【" + entryId + "】的单据，禁止新增！";
                }
            } else {
                ErrMassage = "获取到Json为空，获取失败";
            }
        } catch (Exception e) {
            ErrMassage = e.getMessage();
        } finally {
            Map<String, Object> resultMap = new HashMap<String, Object>();
            resultMap.put("description", ErrMassage);
            resultMap.put("result", BollISSucces);
            resultMap.put("billno", billno);
            resultMap.put("FID", FID);
            resultlist.add(resultMap);
            String opdesc = "同步退税报关单ERP系统";
            // jsonData is null here when jsion could not be parsed, and the log entry is still
            // written.
            ApilogUtils.Createlog(resultMap, billno, "退税报关单", opdesc, "AddTaxPayment", jsonData);
        }
        return CustomApiResult.success(resultlist);
    }
}
