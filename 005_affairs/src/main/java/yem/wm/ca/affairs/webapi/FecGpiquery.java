/*
 * Takes a JSON payload posted to this endpoint and creates one new bill of the requested entity
 * type from it, refusing if a bill whose number equals the payload's entryId already exists. The
 * entity name chooses the display name, the interface type used for logging and the registration
 * number used to load records from yem_ca_billlogon. Those records and the JSON go to
 * JsonUtils.jsonToData, which builds the DynamicObject that is then saved. Every path through the
 * try ends in the finally block, which builds one result map, logs it with the parsed JSON and
 * returns it wrapped in a list.
 */
package yem.wm.ca.affairs.webapi;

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
import yem.wm.conmmon.common.JsonUtils;

@ApiController(value = "FecGpiquery", desc = "出口收汇进口付汇接口")
public class FecGpiquery {
    @ApiPostMapping(value = "/FecGpiquery")
    public CustomApiResult<Object> doCustomService(@ApiParam("入参") @NotNull String jsion, @ApiParam(value = "单据标识") @NotNull String entityName) {
        // 线程安全容器
        List<Object> resultlist = Collections.synchronizedList(new ArrayList<>());
        // Stays false unless the save succeeds; it is returned as the "result" flag.
        boolean BollISSucces = false; // true:成功,False:失败
        String ErrMassage = "";
        String FID = "";
        String billno = "";
        String billnoname = "";
        String interfacetype = ""; // 接口类型
        String billnoNumber = "";
        JSONObject jsonData = null;
        try {
            // 解析Json数据
            jsonData = JSONObject.parseObject(jsion);
            //jsonData 非空
            if (null != jsonData) {
                String entryId = jsonData.getString("entryId");
                // If the entity name matches neither branch, billnoname, interfacetype and
                // billnoNumber stay empty strings, so the registration lookup below runs with an
                // empty bill number.
                if (entityName.equals("yem_ca_gpiquery")) { // 进口付汇
                    billnoname = "进口付汇";
                    interfacetype = "AddGpiquery";
                    billnoNumber = "gpiquery";
                } else if (entityName.equals("yem_ca_fecquery")) { // 出口收汇
                    billnoname = "出口收汇";
                    interfacetype = "AddFecquery";
                    billnoNumber = "fecquery";
                }
                QFilter filter1 = new QFilter("billno", "=", entryId);
                // 先查询单据是否存在
                DynamicObject simpleBill1 = BusinessDataServiceHelper.loadSingle(entityName, "id", new QFilter[]{filter1});
                if (simpleBill1 == null) {
                    // 以注册编号查询单据
                    QFilter qFilter = new QFilter("billno", "=", billnoNumber);
                    // 查询关单注册
                    DynamicObject[] yem_ca_billlogon_s = BusinessDataServiceHelper.load("yem_ca_billlogon", "id,billno,billstatus", new QFilter[]{qFilter}, null);
                    // Only null is checked, so an empty array still goes on to the conversion.
                    if (yem_ca_billlogon_s != null) {
                        // Both the raw string and the parsed object are passed, along with
                        // entryId, which becomes the expected bill number.
                        DynamicObject data = JsonUtils.jsonToData(jsion, entityName, yem_ca_billlogon_s, entryId, jsonData);
                        //判断data不为null，避免走保存操作
                        if (data != null) {
                            //保存操作
                            OperationResult Operate = OperationServiceHelper.executeOperate("save", data.getDynamicObjectType().getName(), new DynamicObject[]{data}, OperateOption.create());
                            // billno and FID are read back from the saved object only on success,
                            // so a failed save returns them as empty strings.
                            if (Operate.isSuccess()) {
                                billno = data.getString("billno");
                                ErrMassage = "同步成功，单据编号为：" + billno;
                                BollISSucces = true;
                                FID = data.getString("id");
                            } else {
                                ErrMassage = billnoname + "保存失败！";
                            }
                        } else {
                            ErrMassage = "Json转DynamicObject失败，详情请联系管理员查看日志！";
                        }
                    } else {
                        ErrMassage = "未获取到关单注册注册编号为：【" + "taxpayment" + "】注册单据，Json转换失败！";
                    }
                } else {
                    ErrMassage = billnoname + "已存在单据编号为：【" + entryId + "】的单据，禁止新增！";
                }
            } else {
                ErrMassage = "获取到Json为空，获取失败";
            }
        } catch (Exception e) {
            // The message of any exception thrown in the try becomes the description, while the
            // flag and ids keep whatever values they had reached.
            ErrMassage = e.getMessage();
        } finally {
            // 返回参数
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("description", ErrMassage);
            resultMap.put("result", BollISSucces);
            resultMap.put("billno", billno);
            resultMap.put("FID", FID);
            resultlist.add(resultMap);
            String opdesc = "同步【" + billnoname + "】ERP系统";
            // 记录接口日志
            ApilogUtils.Createlog(resultMap, billno, "进口税费", opdesc, interfacetype, jsonData);
        }
        return CustomApiResult.success(resultlist);
    }
}
