/*
 * Web API endpoint that turns a customs declaration message into a saved declaration bill, or adds
 * a status receipt to an existing one. When setmeal is "A" the payload is XML, converted to JSON:
 * a DEC_RESULT root is a receipt, matched to yem_ca_cusdec by yem_spdecseqno, appended through
 * setCusReceipt and saved. Any other message, XML or JSON, gives an entry id and an import or
 * export entity number, is rejected if a bill with that number already exists, and is otherwise
 * built by JsonUtils from the yem_ca_billlogon records found for that entity number, then saved.
 * Most outcomes are logged through Log, and the caller gets a success wrapper holding one map from
 * Map, except when system parameters are missing, which returns fail "502".
 */
package yem.wm.ca.affairs.webapi;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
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

import org.jetbrains.annotations.NotNull;

import yem.wm.conmmon.common.ApilogUtils;
import yem.wm.conmmon.common.CommonUtils;
import yem.wm.conmmon.common.DateUtils;
import yem.wm.conmmon.common.JsonUtils;
import yem.base.common.utils.StringUtils;

/**
 * @description 创建单一窗口报关单
 * @params 1.jsion 入参json
 * @params 2.entityName 单据标识
 */
@ApiController(value = "CaBillAddUpdata", desc = "创建单一窗口报关单")
@SuppressWarnings("unused")
public class CaBillAddUpdata {

    @ApiPostMapping("/CaBillAddUpdata")
    public CustomApiResult<Object> cusdecAddUpdata(@ApiParam("入参") @NotNull String jsion,
                                                   @ApiParam("单据标识") @NotNull String entityName,
                                                   @ApiParam("单据类型") @NotNull String setmeal) throws IOException {
        // Holds the single result map returned to the caller.
        List<Object> resultlist = Collections.synchronizedList(new ArrayList<>());
        // Stays false unless a save succeeds; FID and billno are filled only then.
        boolean BollISSucces = false;
        String ErrMassage = "";
        String entryId = "";
        String entityNumber = "";
        String FID = "";
        String billno = "";


        JSONObject jsonData = new JSONObject();
        jsonData.put("jsion", jsion);
        jsonData.put("entityName", entityName);
        jsonData.put("setmeal", setmeal);
        JSONObject REdata = null;
        JSONObject preDecHeadVo = null;
        // Stored on the bill as yem_isnojson: "B" for a JSON payload, replaced by "A" when the
        // payload is XML.
        String isnojson = "B";

        try {
            if (jsion != null) {
                if (setmeal.equals("A")) {
                    isnojson = setmeal;
                    String Josn = CommonUtils.XMLTOJosn(jsion);
                    JSONObject jsonObj = JSONObject.parseObject(Josn);
                    if (jsonObj.containsKey("DEC_RESULT")) {
                        JSONObject decResult = jsonObj.getJSONObject("DEC_RESULT");
                        String CUS_CIQ_NO = decResult.getString("CUS_CIQ_NO");
                        QFilter qFilter = new QFilter("yem_spdecseqno", "=", CUS_CIQ_NO);
                        DynamicObject yem_ca_cusdec = BusinessDataServiceHelper.loadSingle("yem_ca_cusdec", "id,billno,billstatus", new QFilter[]{qFilter});
                        // A receipt with no matching declaration returns here, before any log
                        // entry is written.
                        if (yem_ca_cusdec == null) {
                            ErrMassage = "未获取到报关统一编码为；【" + CUS_CIQ_NO + "】的报关单！";
                            Map<String, Object> resultMap = Map(BollISSucces, FID, billno, ErrMassage);
                            resultlist.add(resultMap);
                            return CustomApiResult.success(resultlist);
                        }
                        // Saves the reloaded full bill with its new receipt row, not the partial
                        // object found above.
                        DynamicObject cusdec = setCusReceipt(yem_ca_cusdec, jsonObj);

                        OperationResult Operate = OperationServiceHelper.executeOperate("save",
                                cusdec.getDynamicObjectType().getName(), new DynamicObject[]{cusdec}, OperateOption.create());
                        if (Operate.isSuccess()) {
                            billno = cusdec.getString("billno");
                            ErrMassage = "同步成功，单据编号为：" + billno;
                            BollISSucces = true;
                            FID = cusdec.getString("id");
                        } else {
                            BollISSucces = false;
                            ErrMassage = "单一窗口报关单保存失败！";
                        }
                        // 回执处理完毕，直接返回
                        Log(BollISSucces, FID, billno, ErrMassage, jsonData);
                        resultlist.add(Map(BollISSucces, FID, billno, ErrMassage));
                        return CustomApiResult.success(resultlist);
                    } else {
                        REdata = jsonObj.getJSONObject("DecMessage");
                        preDecHeadVo = jsonObj.getJSONObject("DecMessage").getJSONObject("DecHead");
                        String cusIEFlag = jsonObj.getJSONObject("DecMessage").getJSONObject("DecHead").getString("IEFlag");
                        entryId = preDecHeadVo.getString("EntryId");
                        // On the XML path the whole DecMessage object goes to jsonToData, while
                        // the JSON path passes only the preDecHeadVo node.
                        preDecHeadVo = REdata;
                        // Any IEFlag other than "E" is handled as an import.
                        if (cusIEFlag.equals("E")) {
                            entityNumber = "CusDec_Exml";
                        } else {
                            entityNumber = "CusDec_Ixml";
                        }
                    }
                } else {
                    JSONObject jsonObj = JSONObject.parseObject(jsion);
                    JSONObject result = jsonObj.getJSONObject("result");
                    REdata = result.getJSONObject("data");
                    preDecHeadVo = REdata.getJSONObject("preDecHeadVo");
                    String cusIEFlag = preDecHeadVo.getString("cusIEFlag");
                    entryId = preDecHeadVo.getString("entryId");

                    if (cusIEFlag.equals("E")) {
                        entityNumber = "CusDec_E";
                    } else {
                        entityNumber = "CusDec_I";
                    }
                }

                // The declaration's entry id is used as the bill number, so a second message with
                // the same entry id is rejected rather than saved twice.
                QFilter filter1 = new QFilter("billno", "=", entryId);

                DynamicObject simpleBill1 = BusinessDataServiceHelper.loadSingle(entityName, "id", new QFilter[]{filter1});

                if (simpleBill1 == null) {

                    //获取单据注册信息
                    QFilter qFilter = new QFilter("billno", "=", entityNumber);

                    // Registration records are looked up by the chosen entity number and passed to
                    // jsonToData to drive the conversion.
                    DynamicObject[] yem_ca_billlogon_s = BusinessDataServiceHelper.load("yem_ca_billlogon", "id,billno,billstatus", new QFilter[]{qFilter}, null);
                    if (yem_ca_billlogon_s == null || yem_ca_billlogon_s.length <= 0) {
                        ErrMassage = "未获取到【" + entityNumber + "】的单据注册信息，保存失败";
                    } else {
                        DynamicObject data = JsonUtils.jsonToData(REdata.toString(), entityName, yem_ca_billlogon_s, entryId, preDecHeadVo);
                        if (data != null) {
                            data.set("yem_setmeal", setmeal);
                            data.set("yem_isnojson", isnojson);
                            // Only setmeal "C" and "D" need the organization's system parameters,
                            // which ManageYBZ applies to the built bill.
                            if (setmeal.equals("C") || setmeal.equals("D")) {
                                Map map = CommonUtils.getcaParameter(data.getLong("org.id"), "yem_ca_cusdec");
                                if (map.size() <= 0) {
                                    ErrMassage = "组织编码为【" + data.getString("org.number") + "】的组织为获取到对应的系统参数";
                                    // Returns a failure result directly, with no log entry and no
                                    // result map.
                                    return CustomApiResult.fail("502", ErrMassage);
                                } else {
                                    data = CommonUtils.ManageYBZ(data, map);
                                }
                            }

                            OperationResult Operate = OperationServiceHelper.executeOperate("save",
                                    data.getDynamicObjectType().getName(), new DynamicObject[]{data}, OperateOption.create());
                            if (Operate.isSuccess()) {
                                billno = data.getString("billno");
                                ErrMassage = "同步成功，单据编号为：" + billno;
                                BollISSucces = true;
                                FID = data.getString("id");
                            } else {
                                BollISSucces = false;
                                ErrMassage = "单一窗口报关单保存失败！";
                            }
                        } else {
                            ErrMassage = "Json转DynamicObject失败，详情请联系管理员查看日志！";
                        }
                    }
                } else {
                    ErrMassage = "单一窗口报关单已存在单据编号为：【" + entryId + "】的单据，保存失败";
                }
            } else {
                ErrMassage = "请求入参为null！";
            }
            Log(BollISSucces, FID, billno, ErrMassage, jsonData);

        } catch (Exception e) {
            ErrMassage = e.getMessage();
            Log(false, FID, billno, ErrMassage, jsonData);
        }
        Map<String, Object> resultMap = Map(BollISSucces, FID, billno, ErrMassage);
        resultlist.add(resultMap);
        return CustomApiResult.success(resultlist);
    }

    /**
     * Writes an API log with the same result map the caller gets, a fixed operation code and the
     * raw request parameters kept in jsonData.
     */
    public void Log(boolean BollISSucces, String FID, String billno, String ErrMassage, JSONObject jsonData) {
        Map<String, Object> resultMap = Map(BollISSucces, FID, billno, ErrMassage);
        String opdesc = "将中国国际贸易单一窗口同步至单一窗口报关单";
        ApilogUtils.Createlog(resultMap, billno, "单一窗口报关单", opdesc, "AddCusDec", jsonData);
    }

    /**
     * Builds the result as text shaped like JSON; for example true, "123" and "ok" give
     * {"data":{"BollISSucces":"true","FID":"123","ErrMassage": "ok"}}, while billno sits in its
     * own key.
     */
    public Map<String, Object> Map(boolean BollISSucces, String FID, String billno, String ErrMassage) {
        String description = "{\"data\":{\"BollISSucces\":\"" + BollISSucces + "\",\"FID\":\"" + FID
                + "\",\"ErrMassage\": \"" + ErrMassage + "\"}}";

        Map<String, Object> resultMap = new HashMap<>();
        resultMap.put("description", description);
        resultMap.put("result", BollISSucces);
        resultMap.put("billno", billno);
        return resultMap;
    }

    public DynamicObject setCusReceipt(DynamicObject yem_ca_cusdec, JSONObject jsonObj) {
        JSONObject decResult = jsonObj.getJSONObject("DEC_RESULT");

        // Reloads the whole bill by id, since the caller's lookup fetched only id, billno and
        // billstatus and this method writes an entry collection and header fields.
        DynamicObject cusdec = BusinessDataServiceHelper.loadSingle(yem_ca_cusdec.getLong("id"), "yem_ca_cusdec");
        if (cusdec != null) {
            DynamicObjectCollection yem_ca_dyckbgd_bgzt = cusdec.getDynamicObjectCollection("yem_ca_dyckbgd_bgzt");
            // Each receipt adds a new status row, so earlier receipts stay in the entry.
            DynamicObject entry = yem_ca_dyckbgd_bgzt.addNew();

            entry.set("yem_spdecseqno_s", decResult.getString("CUS_CIQ_NO"));
            entry.set("yem_entryid_s", decResult.getString("ENTRY_ID"));
            entry.set("yem_channel", decResult.getString("CHANNEL"));
            entry.set("yem_note", decResult.getString("NOTE"));

            String I_E_DATE = decResult.getString("I_E_DATE");
            // A missing or empty I_E_DATE only skips that field. The branches
            // below try hyphenated dates, then compact yyyyMMdd, then a full timestamp, then an
            // English "MMM dd, yyyy" form.
            if (StringUtils.isNotEmpty(I_E_DATE)) {
                // A hyphenated value takes the date-only pattern unless it has a colon and
                // CheckFormat accepts it; the second branch takes every value with no hyphen and
                // no AM or PM, so the last branch is only reached for AM or PM values with a
                // comma.
                if (StringUtils.isNotEmpty(I_E_DATE) && I_E_DATE.indexOf("-") != -1 && (I_E_DATE.indexOf(":") == -1 || !JsonUtils.CheckFormat(I_E_DATE))) {
                    entry.set("yem_iedate", DateUtils.formatDate(I_E_DATE, "yyyy-MM-dd"));
                } else if (StringUtils.isNotEmpty(I_E_DATE) && I_E_DATE.indexOf("-") == -1 && !I_E_DATE.contains("AM") && !I_E_DATE.contains("PM")) {
                    entry.set("yem_iedate", DateUtils.formatDate(I_E_DATE, "yyyyMMdd"));
                } else if (StringUtils.isNotEmpty(I_E_DATE) && JsonUtils.CheckFormat(I_E_DATE)) {
                    entry.set("yem_iedate", DateUtils.formatDate(I_E_DATE, "yyyy-MM-dd HH:mm:ss"));
                } else if (StringUtils.isNotEmpty(I_E_DATE) && I_E_DATE.indexOf(",") != -1 && (I_E_DATE.contains("AM") || I_E_DATE.contains("PM"))) {
                    entry.set("yem_iedate", DateUtils.formatDateLocale(I_E_DATE, "MMM dd, yyyy hh:mm:ss a"));
                }
            }
            // A NOTICE_DATE that fails to parse is only printed, and the row is kept without it.
            try {
                if (decResult.getString("NOTICE_DATE") != null) {
                    entry.set("yem_noticedate", StringtoDate(decResult.getString("NOTICE_DATE")));
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // The header status name is set from CHANNEL on every receipt, whatever the channel.
            String channel = CusReceipt.GetDecStatusName(decResult.getString("CHANNEL"));
            cusdec.set("yem_cusdecstatusname", channel);
            // Only channel "R" writes yem_fiedatets, the header date the analysis chart filters
            // and groups by, using the same format rules as the row's date.
            if (decResult.getString("CHANNEL").equals("R")) {
                if (StringUtils.isNotEmpty(I_E_DATE) && I_E_DATE.indexOf("-") != -1 && (I_E_DATE.indexOf(":") == -1 || !JsonUtils.CheckFormat(I_E_DATE))) {
                    cusdec.set("yem_fiedatets", DateUtils.formatDate(I_E_DATE, "yyyy-MM-dd"));
                } else if (StringUtils.isNotEmpty(I_E_DATE) && I_E_DATE.indexOf("-") == -1 && !I_E_DATE.contains("AM") && !I_E_DATE.contains("PM")) {
                    cusdec.set("yem_fiedatets", DateUtils.formatDate(I_E_DATE, "yyyyMMdd"));
                } else if (StringUtils.isNotEmpty(I_E_DATE) && JsonUtils.CheckFormat(I_E_DATE)) {
                    cusdec.set("yem_fiedatets", DateUtils.formatDate(I_E_DATE, "yyyy-MM-dd HH:mm:ss"));
                } else if (StringUtils.isNotEmpty(I_E_DATE) && I_E_DATE.indexOf(",") != -1 && (I_E_DATE.contains("AM") || I_E_DATE.contains("PM"))) {
                    cusdec.set("yem_fiedatets", DateUtils.formatDateLocale(I_E_DATE, "MMM dd, yyyy hh:mm:ss a"));
                }
            }
        }

        return cusdec;
    }

    /**
     * Parses the ISO-style "yyyy-MM-dd'T'HH:mm:ss" text and adds 1000 milliseconds, so 08:00:00 is
     * stored as 08:00:01; a value in any other form throws ParseException.
     */
    public Date StringtoDate(String dateString) throws ParseException {
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.CHINA);
        Date date = format.parse(dateString);
        Long l = date.getTime();
        return new Date(l + 1000);
    }
}
