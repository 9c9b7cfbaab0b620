/*
 * Exposes a POST endpoint that creates an import tax payment record of the caller's entity from a
 * JSON body, then copies its per-goods tax figures onto the matching customs declaration. The
 * body's data object supplies taxvouNo, used as the bill number, and a record already holding that
 * number blocks creation. Otherwise the yem_ca_billlogon registrations numbered taxpayment are
 * loaded and handed with the JSON to JsonUtils.jsonToData to build the record, which is saved.
 * After a successful save UpdateCusDec loads the declaration named by yem_entryid, writes the tax
 * type's columns and total, and saves it. One result map is logged and returned from the finally
 * block, whichever branch ran.
 */
package yem.wm.ca.affairs.webapi;

import com.alibaba.fastjson.JSONObject;
import com.drew.lang.annotations.NotNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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

/**
 * 进口税费apiController
 */
@ApiController(value = "TaxPayment", desc = "创建进口税费")
public class TaxPayment {

    @ApiPostMapping(value = "/TaxPayment")
    public CustomApiResult<Object> doCustomService(@ApiParam("入参") @NotNull String jsion,
            @ApiParam("单据标识") @NotNull String entityName) {
        // Holds exactly one map, added in the finally block.
        List<Object> resultlist = Collections.synchronizedList(new ArrayList<>());
        boolean BollISSucces = false;
        String ErrMassage = "";
        String FID = "";
        String billno = "";
        // Declared outside the try so the finally block can log it; it stays null when parsing
        // throws.
        JSONObject jsonData = null;
        try {
            jsonData = JSONObject.parseObject(jsion);
            if (null != jsonData) {
                // The data member is read as text and parsed again; its taxvouNo serves both as
                // the duplicate key and as the new record's bill number.
                String entryId = JSONObject.parseObject(jsonData.getString("data")).getString("taxvouNo"); // 税费号【实际上是单据编号】

                QFilter filter1 = new QFilter("billno", "=", entryId);
                // The duplicate check runs in the entity the caller names, so the same number may
                // exist in other entities.
                DynamicObject existingBill = BusinessDataServiceHelper.loadSingle(entityName, "id",
                        new QFilter[]{filter1});

                if (null == existingBill) {
                    // 加载【关单注册】单据类型的数据
                    QFilter qFilter = new QFilter("billno", "=", "taxpayment");
                    // All registration records numbered taxpayment are passed as they are to
                    // jsonToData, which uses them to map the JSON.
                    DynamicObject[] logonBills = BusinessDataServiceHelper.load("yem_ca_billlogon",
                            "id,billno,billstatus", new QFilter[]{qFilter}, null);

                    if (null != logonBills) {
                        // Json转DynamicObject
                        DynamicObject data = JsonUtils.jsonToData(jsion, entityName, logonBills, entryId,
                                JSONObject.parseObject(jsonData.getString("data")));
                        if (null != data) {
                            OperationResult operationResult = OperationServiceHelper.executeOperate("save",
                                    data.getDynamicObjectType().getName(), new DynamicObject[]{data},
                                    OperateOption.create());
                            if (operationResult.isSuccess()) {
                                // Read back from the saved record, so billno stays empty in the
                                // response unless the save succeeded.
                                billno = data.getString("billno");
                                BollISSucces = true;
                                FID = data.getString("id");
                                String taxType = data.getString("yem_taxtypename"); // 进口税费-税种名称

                                // 更新单一窗口报关单进口税费信息
                                Map<String, Object> updateResult = UpdateCusDec(data.getString("yem_entryid"),
                                        data.getDynamicObjectCollection("yem_ca_jkts_mxxx"), taxType); // 单据编号、进口税费-明细信息
                                ErrMassage = "同步成功，单据编号为：" + billno + "," + updateResult.get("ErrMassage");
                            } else {
                                ErrMassage = "进口税费保存失败！";
                            }
                        } else {
                            ErrMassage = "Json转DynamicObject失败，详情请联系管理员查看日志！";
                        }
                    } else {
                        ErrMassage = "未获取到关单注册注册编号为：【taxpayment】注册单据，Json转换失败！";
                    }
                } else {
                    ErrMassage = "进口税费已存在单据编号为：【" + entryId + "】的单据，禁止新增！";
                }
            } else {
                ErrMassage = "获取到Json为空，获取失败";
            }
        } catch (Exception e) {
            // Any flags already set before the exception keep their values and are reported as
            // they are.
            ErrMassage = e.getMessage();
        } finally {
            // 创建ApiLog、记录日志
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("description", ErrMassage);
            resultMap.put("result", BollISSucces);
            resultMap.put("billno", billno);
            resultMap.put("FID", FID);
            resultlist.add(resultMap);
            String opdesc = "同步进口税费ERP系统";
            // The log key is the saved bill number, or an empty string when nothing was saved.
            ApilogUtils.Createlog(resultMap, billno, "进口税费", opdesc, "AddTaxPayment", jsonData);
        }

        return CustomApiResult.success(resultlist);
    }

    /**
     * Writes tax amounts per goods line onto the declaration whose bill number is FentryId, then
     * sets the tax type's total and saves. Only the tax type's own columns and total are written.
     */
    public Map<String, Object> UpdateCusDec(String FentryId, DynamicObjectCollection FTaxPayDetal, String taxType) {
        // 返回结果
        Map<String, Object> result = new HashMap<>();
        // All three stay null unless a branch sets them, and they are copied into the result map
        // as they are.
        String ErrMassage = null, FID = null, FBillNo = null;
        // The flag is a string, set to "True" on success and "false" otherwise.
        String BollISSucces = "false";
        try {
            QFilter qFilter = new QFilter("billno", "=", FentryId);
            DynamicObject[] cusDecs =
                    BusinessDataServiceHelper.load("yem_ca_cusdec", "id", new QFilter[]{qFilter}, null);

            // With no matching declaration nothing is written, and the result carries "false" with
            // a null message, id and bill number.
            if (cusDecs.length > 0) {
                // Only the first declaration with that bill number is used.
                long cusDecId = cusDecs[0].getLong("id");
                if (cusDecId > 0) {
                    BigDecimal SumTaxRateAmt = BigDecimal.ZERO;
                    BigDecimal SumDutyRateAmt = BigDecimal.ZERO;
                    BigDecimal SumRegRateAmt = BigDecimal.ZERO;
                    BigDecimal SumAntidRateAmt = BigDecimal.ZERO;
                    // Loaded again in full by id, because the first load fetched only the id
                    // field.
                    DynamicObject cusDec = BusinessDataServiceHelper.loadSingle(cusDecId, "yem_ca_cusdec");// long转为
                    // Object
                    DynamicObjectCollection cusDecEntries = cusDec.getDynamicObjectCollection("yem_ca_cddetailedentry");
                    if (null != cusDec) {
                        // Every tax detail is compared with every declaration line; a line takes a
                        // detail's values when its yem_gno equals the detail's yem_goodsno.
                        for (int i = 0; i < FTaxPayDetal.size(); i++) {
                            String goodsNo = FTaxPayDetal.get(i).getString("yem_goodsno");
                            for (int j = 0; j < cusDecEntries.size(); j++) {
                                String gNo = cusDecEntries.get(j).getString("yem_gno");
                                DynamicObject entry = cusDecEntries.get(j);
                                // 商品编号相等才进行赋值
                                if (goodsNo.equals(gNo)) {
                                    // 按照进口税费-税种名称赋值
                                    if (taxType.equals("A")) {
                                        entry.set("yem_dutyrate", FTaxPayDetal.get(i).getBigDecimal( // 从税金信息取数据
                                                "yem_valoremrate"));
                                        entry.set("yem_qtydutyrate",
                                                FTaxPayDetal.get(i).getBigDecimal("yem_qtyrate"));
                                        entry.set("yem_dutydutyvalue", FTaxPayDetal.get(i)
                                                .getBigDecimal("yem_dutyvalue"));
                                        entry.set("yem_dutyrateamt",
                                                FTaxPayDetal.get(i).getBigDecimal("yem_tax"));
                                        entry.set("yem_exchangerates",
                                                FTaxPayDetal.get(i).getBigDecimal("yem_exchangerate"));
                                        // Summed per matching line, so two details with tax 120.50
                                        // and 79.50 give 200.00; a detail that matches two lines
                                        // is added twice.
                                        SumDutyRateAmt =
                                                SumDutyRateAmt.add(FTaxPayDetal.get(i).getBigDecimal(
                                                        "yem_tax"));
                                    }
                                    // L writes the value-added tax columns, whose total is the VAT
                                    // sum.
                                    if (taxType.equals("L")) {
                                        entry.set("yem_taxrate",
                                                FTaxPayDetal.get(i).getBigDecimal("yem_valoremrate"));
                                        entry.set("yem_taxdutyvalue",
                                                FTaxPayDetal.get(i).getBigDecimal("yem_dutyvalue"));
                                        entry.set("yem_taxrateamt",
                                                FTaxPayDetal.get(i).getBigDecimal("yem_tax"));
                                        entry.set("yem_exchangerates",
                                                FTaxPayDetal.get(i).getBigDecimal("yem_exchangeRate"));
                                        SumTaxRateAmt =
                                                SumTaxRateAmt.add(FTaxPayDetal.get(i).getBigDecimal(
                                                        "yem_tax"));
                                    }
                                    // Y writes the yem_Reg columns and adds yem_tax to their
                                    // total.
                                    if (taxType.equals("Y")) {
                                        entry.set("yem_RegRate",
                                                FTaxPayDetal.get(i).getBigDecimal("yem_valoremRate"));
                                        entry.set("yem_QtyRegRate",
                                                FTaxPayDetal.get(i).getBigDecimal("yem_qtyRate"));
                                        entry.set("yem_RegdutyValue", FTaxPayDetal.get(i)
                                                .getBigDecimal("yem_dutyValue"));
                                        entry.set("yem_RegRateAmt",
                                                FTaxPayDetal.get(i).getBigDecimal("yem_tax"));
                                        entry.set("yem_exchangerates",
                                                FTaxPayDetal.get(i).getBigDecimal("yem_exchangeRate"));
                                        SumRegRateAmt =
                                                SumRegRateAmt.add(FTaxPayDetal.get(i).getBigDecimal(
                                                        "yem_tax"));
                                    }
                                    if (taxType.equals("I")) {
                                        entry.set("yem_AntidumpingRate",
                                                FTaxPayDetal.get(i).getBigDecimal("yem_valoremRate"));
                                        entry.set("yem_AntidumpingValue",
                                                FTaxPayDetal.get(i).getBigDecimal("yem_dutyValue"));
                                        entry.set("yem_AntidRateAmt",
                                                FTaxPayDetal.get(i).getBigDecimal("yem_tax"));
                                        entry.set("yem_exchangerates",
                                                FTaxPayDetal.get(i).getBigDecimal("yem_exchangeRate"));
                                        SumAntidRateAmt =
                                                SumAntidRateAmt.add(FTaxPayDetal.get(i).getBigDecimal(
                                                        "yem_tax"));
                                    }
                                }
                            }
                        }
                    }

                    // The total of this tax type is set even when no goods matched, so its earlier
                    // total on the declaration is reset to zero.
                    if (taxType.equals("L")) {
                        cusDec.set("yem_asumtaxrateamt", SumTaxRateAmt); // 增值税合计
                    }
                    if (taxType.equals("A")) {
                        cusDec.set("yem_SumDutyRateAmt", SumDutyRateAmt); // 关税合计
                    }
                    if (taxType.equals("Y")) {
                        cusDec.set("yem_SumRegRateAmt", SumRegRateAmt);
                    }
                    if (taxType.equals("I")) {
                        cusDec.set("yem_SumAntidRateAmt", SumAntidRateAmt); // 反倾销税合计
                    }

                    // Saved through the platform save operation; on failure the operation's own
                    // message becomes the result message.
                    OperationResult operationResult =
                            OperationServiceHelper.executeOperate("save", cusDec.getDynamicObjectType().getName(),
                                    new DynamicObject[]{cusDec}, OperateOption.create());
                    if (operationResult.isSuccess()) {
                        FBillNo = cusDec.getString("billno");
                        FID = cusDec.getString("id");
                        BollISSucces = "True";
                        ErrMassage = "更新单一窗口报关单明税费信息成功，单据编号为【" + FBillNo + "】";
                    } else {
                        BollISSucces = "false";
                        ErrMassage = operationResult.getMessage();
                    }
                } else {
                    BollISSucces = "false";
                    ErrMassage = "未查询到对应单一窗口报关单,单据编号为；【" + FentryId + "】报关单，同步失败";
                }
            }
        } catch (Exception ex) {
            // The return here still runs the finally block first, so the returned map holds
            // "false", null ids and the exception message.
            ErrMassage = ex.getMessage();
            BollISSucces = "false";
            return result;
        } finally {
            // Filled on every path, including the catch block's return, so callers always find all
            // four keys.
            result.put("BollISSucces", BollISSucces);
            result.put("FID", FID); // 内码
            result.put("FBillNo", FBillNo); // 单据编号
            result.put("ErrMassage", ErrMassage);
        }
        return result;
    }
}
