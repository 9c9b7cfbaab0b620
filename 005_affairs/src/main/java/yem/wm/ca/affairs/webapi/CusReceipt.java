/*
 * Receives customs declaration status receipts as a JSON string and appends each new receipt row
 * to the status entry collection of the matching yem_ca_cusdec bill. It then derives the bill's
 * header status and date from those rows and saves the bill. When a status carries a usable date,
 * Setexchangerate fills the exchange rate and local-currency total, from either the central-rate
 * table or a platform exchange-rate table chosen by organization parameters. Results for every
 * bill are gathered into one JSON object that is both returned and written to the API log through
 * Log, which is also called for each per-bill failure.
 */
package yem.wm.ca.affairs.webapi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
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
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.jetbrains.annotations.NotNull;

import yem.base.common.utils.YEM;
import yem.wm.conmmon.common.ApilogUtils;
import yem.base.common.utils.BigDecimalUtils;
import yem.wm.conmmon.common.CommonUtils;
import yem.wm.conmmon.common.DateUtils;
import yem.base.common.utils.StringUtils;

/**
 * @Description: 单一窗口报关单状态回写
 **/
@ApiController(value = "CusReceipt", desc = "更新报关单状态")
public class CusReceipt {
    /**
     * For each element of responseData, BGDH selects the bill by billno and rows is a JSON array
     * string of receipts. A bill is saved once per element; a missing bill or a failed save only
     * records a message and moves on, so later elements still run. The response is success with a
     * single map whose description is the serialized jsonChildrenObject. The exception is setmeal
     * C or D with no organization parameters, which returns fail with code 502 at once, though the
     * finally block still logs.
     */
    @ApiPostMapping(value = "/CusReceipt")
    public CustomApiResult<Object> cusdecCusReceipt(@ApiParam("入参") @NotNull String jsion, @ApiParam("单据类型") @NotNull String setmeal) throws IOException {
        // Holds exactly one map, added in the finally block.
        List<Object> resultlist = Collections.synchronizedList(new ArrayList());
        // Turns true on the first successful save and is never reset, so it reports whether any
        // bill in the request was saved.
        boolean BollISSucces = false;
        // Shared across all bills: the rows key gets the success list, and ErrMassage is
        // overwritten by each failure, so only the last failure message survives.
        JSONObject jsonChildrenObject = new JSONObject();
        // Collects one object per saved bill; it is placed under rows after the loop, so an
        // exception leaves rows absent.
        JSONArray jsonFieldsArray = new JSONArray();
        String ErrMassage = StringUtils.getEmpty();
        JSONObject jsonData = new JSONObject();
        jsonData.put("jsion", jsion);
        jsonData.put("setmeal", setmeal);
        try {
            if (jsonData != null) {
                // Throws if jsion is not JSON or lacks responseData; the catch turns that into the
                // ErrMassage of the response.
                JSONArray BGD = JSONObject.parseObject(jsonData.getString("jsion")).getJSONArray("responseData");
                for (int i = 0; i < BGD.size(); i++) {
                    JSONObject entryData = BGD.getJSONObject(i);
                    JSONArray Rows = JSONObject.parseArray(entryData.getString("rows"));
                    QFilter filter1 = new QFilter("billno", "=", entryData.getString("BGDH"));
                    // This query only checks that a bill numbered BGDH exists; the next call loads
                    // the full bill by its id so the entry collection can be edited.
                    DynamicObject cusDec = BusinessDataServiceHelper.loadSingle("yem_ca_cusdec", "id", new QFilter[]{filter1});
                    if (cusDec != null) {
                        DynamicObject simpleBill = BusinessDataServiceHelper.loadSingle(cusDec.get("id"), "yem_ca_cusdec");
                        if (simpleBill != null) {
                            // New receipts are appended to this collection, which belongs to
                            // simpleBill and is saved with it.
                            DynamicObjectCollection yem_ca_cdstatusentry = simpleBill.getDynamicObjectCollection("yem_ca_dyckbgd_bgzt");
                            // The first three values come from the last row of rows, the Dec
                            // values from a row whose channel is R; when both are set, the R
                            // values win below.
                            String iEDate = StringUtils.getEmpty();
                            String cusDecStatusName = StringUtils.getEmpty();
                            String cusDecStatus = StringUtils.getEmpty();
                            String DeciEDate = StringUtils.getEmpty();
                            String DecStatusName = StringUtils.getEmpty();
                            String DecStatus = StringUtils.getEmpty();
                            for (int j = 0; j < Rows.size(); j++) {
                                JSONObject RowsData = Rows.getJSONObject(j);
                                // The duplicate check runs against saved data of any yem_ca_cusdec
                                // bill, not just this one, so a receipt number already stored
                                // anywhere is skipped. Two rows with the same number in one
                                // request are both appended, because neither is saved yet.
                                QFilter filter_S = new QFilter("yem_ca_dyckbgd_bgzt.yem_cusretseqno", "=", RowsData.getString("cusretseqno"));
                                DynamicObject simpleBill1_S = BusinessDataServiceHelper.loadSingle("yem_ca_cusdec", "id", new QFilter[]{filter_S});
                                if (simpleBill1_S == null) {
                                    DynamicObject entry = yem_ca_cdstatusentry.addNew();
                                    entry.set("yem_cusretseqno", RowsData.getString("cusretseqno"));
                                    entry.set("yem_spdecseqno_s", RowsData.getString("spDecSeqNo"));
                                    entry.set("yem_entryid_s", RowsData.getString("customsno"));
                                    entry.set("yem_channel", RowsData.getString("channel"));
                                    entry.set("yem_note", RowsData.getString("note"));
                                    String FiEDate = RowsData.getString("iEDate");
                                    // The two literal placeholder dates and empty values leave
                                    // yem_iedate unset; noticeDate below is formatted without such
                                    // a check.
                                    if (YEM.isNotEmpty(FiEDate) && !FiEDate.equals("0001/1/1 0:00:00") && !FiEDate.equals("0000/0/0 0:00:00")) {
                                        entry.set("yem_iedate", DateUtils.formatDate(FiEDate, "yyyy/MM/dd"));
                                    }
                                    entry.set("yem_noticedate", DateUtils.formatDate(RowsData.getString("noticeDate"), "yyyy/MM/dd HH:mm:ss"));
                                    // A later R row overwrites an earlier one, so the last R row's
                                    // date is kept. A null channel throws here and aborts the
                                    // whole request through the catch.
                                    if (RowsData.getString("channel").equals("R")) {
                                        DeciEDate = RowsData.getString("iEDate");
                                        DecStatusName = "结关";
                                        DecStatus = "10";
                                    }
                                    // Only reached when the last row is new. If it was skipped as
                                    // a duplicate, iEDate stays empty and the header status is
                                    // left unchanged unless an R row was added.
                                    if (j == Rows.size() - 1) {
                                        iEDate = RowsData.getString("iEDate");
                                        cusDecStatusName = CusReceipt.GetDecStatusName(RowsData.getString("channel"));
                                        cusDecStatus = "999";
                                    }
                                }
                            }
                            // Example: rows with channels P then R set status code 10 from the R
                            // branch. Rows P then L, with the L row last and new, set code 999
                            // with the name GetDecStatusName returns for L. Either way the date is
                            // written and the exchange rate derived only when the date is not a
                            // placeholder.
                            if (StringUtils.isNotEmpty(DecStatusName)) {
                                if (!DeciEDate.equals("0001/1/1 0:00:00") && !DeciEDate.equals("0000/0/0 0:00:00") && !DeciEDate.isEmpty()) {
                                    simpleBill.set("yem_fiedatets", DateUtils.formatDate(DeciEDate, "yyyy/MM/dd"));
                                    Setexchangerate(DateUtils.formatDate(DeciEDate, "yyyy/MM/dd"), simpleBill);
                                }
                                simpleBill.set("yem_cusdecstatusname", DecStatusName);
                                simpleBill.set("yem_cusdecstatus", DecStatus);
                            } else if (StringUtils.isNotEmpty(iEDate)) {
                                if (!iEDate.equals("0001/1/1 0:00:00") && !iEDate.equals("0000/0/0 0:00:00") && !iEDate.isEmpty()) {
                                    simpleBill.set("yem_fiedatets", DateUtils.formatDate(iEDate, "yyyy/MM/dd"));
                                    Setexchangerate(DateUtils.formatDate(iEDate, "yyyy/MM/dd"), simpleBill);
                                }
                                simpleBill.set("yem_cusdecstatusname", cusDecStatusName);
                                simpleBill.set("yem_cusdecstatus", cusDecStatus);
                            }
                            // For setmeal C or D the bill is passed through CommonUtils.ManageYBZ
                            // with the organization's yem_ca_cusdec parameters. The returned
                            // object replaces simpleBill, so that object is what gets saved.
                            if (setmeal.equals("C") || setmeal.equals("D")) {
                                Map map = CommonUtils.getcaParameter(simpleBill.getLong("org.id"), "yem_ca_cusdec");
                                if (map.size() > 0) {
                                    simpleBill = CommonUtils.ManageYBZ(simpleBill, map);
                                } else {
                                    ErrMassage = "组织编码为【" + simpleBill.getString("org.number") + "】的组织为获取到对应的系统参数";
                                    return CustomApiResult.fail("502", ErrMassage);
                                }
                            }
                            // Saved with the plain save operation on the bill's own entity type,
                            // one bill per call.
                            OperationResult Operate = OperationServiceHelper.executeOperate("save", simpleBill.getDynamicObjectType().getName(), new DynamicObject[]{simpleBill}, OperateOption.create());
                            if (Operate.isSuccess()) {
                                JSONObject BGDObject = new JSONObject();
                                JSONArray FieldsArray = new JSONArray();
                                // Lists every receipt number now in the bill's collection,
                                // including ones stored by earlier requests, not only the rows
                                // added here.
                                DynamicObjectCollection cdstatusentry = simpleBill.getDynamicObjectCollection("yem_ca_dyckbgd_bgzt");
                                for (int k = 0; k < cdstatusentry.size(); k++) {
                                    DynamicObject entry = cdstatusentry.get(k);
                                    String yem_cusretseqno = entry.getString("yem_cusretseqno");
                                    JSONObject jsonFieldObject = new JSONObject();
                                    jsonFieldObject.put("FcusRetSeqNo", yem_cusretseqno);
                                    FieldsArray.add(jsonFieldObject);
                                }
                                BollISSucces = true;
                                BGDObject.put("Data", FieldsArray);
                                // AnnexId is the bill id; the message quotes yem_entryid of the
                                // saved bill.
                                BGDObject.put("AnnexId", simpleBill.get("id"));
                                BGDObject.put("BollISSucces", true);
                                BGDObject.put("ErrMassage", "同步成功，海关编号为【" + simpleBill.getString("yem_entryid") + "】");
                                jsonFieldsArray.add(BGDObject);
                            } else {
                                ErrMassage = "单一窗口报关单保存失败！";
                                jsonChildrenObject.put("ErrMassage", ErrMassage);
                                Log(BollISSucces, "", "", ErrMassage, jsonData);
                            }
                        } else {
                            ErrMassage = "ERP未获取到海关编号为:【" + entryData.getString("BGDH") + "】的单一窗口报关单对象！";
                            jsonChildrenObject.put("ErrMassage", ErrMassage);
                            Log(BollISSucces, "", "", ErrMassage, jsonData);
                        }
                    } else {
                        ErrMassage = "ERP未获取到海关编号为:【" + entryData.getString("BGDH") + "】的单一窗口报关单！";
                        jsonChildrenObject.put("ErrMassage", ErrMassage);
                        Log(BollISSucces, "", "", ErrMassage, jsonData);
                    }
                }
            } else {
                ErrMassage = "ERP未接受到Json，请求失败！";
                jsonChildrenObject.put("ErrMassage", ErrMassage);
                Log(BollISSucces, "", "", ErrMassage, jsonData);
            }
            jsonChildrenObject.put("rows", jsonFieldsArray);
        } catch (Exception e) {
            // BollISSucces here reflects saves that finished before the exception; bills saved
            // earlier in the loop stay saved.
            jsonChildrenObject.put("BollISSucces", BollISSucces);
            jsonChildrenObject.put("ErrMassage", e.getMessage());
            Log(BollISSucces, "", "", ErrMassage, jsonData);
        } finally {
            // Runs on every path, including the 502 return, so each request ends with one log
            // entry carrying the whole result object.
            String ErrMassage1 = jsonChildrenObject.toJSONString();
            Map<String, Object> resultMap = new HashMap<String, Object>();
            resultMap.put("description", ErrMassage1);
            resultlist.add(resultMap);
            Log(BollISSucces, "", "", ErrMassage1, jsonData);
        }
        return CustomApiResult.success(resultlist);
    }


    /**
     * Wraps a message and success flag into the map ApilogUtils.Createlog expects, and logs it
     * against the operation code UpCusDec with the request data. billno goes into both the map and
     * the log call.
     */
    public void Log(boolean BollISSucces, String FID, String billno, String ErrMassage, JSONObject jsonData) {
        Map<String, Object> resultMap = new HashMap<String, Object>();
        resultMap.put("description", ErrMassage);
        resultMap.put("result", BollISSucces);
        resultMap.put("billno", billno);
        String opdesc = "更新单一窗口报关单报关状态！";
        ApilogUtils.Createlog(resultMap, billno, "单一窗口报关单", opdesc, "UpCusDec", jsonData);
    }

    /**
     * Maps a receipt channel letter to its status display name. Each check is independent and no
     * letter appears twice, so at most one applies, and an unlisted letter returns the empty
     * string. Example: K returns the same name as P, W, X and I. A null letter throws
     * NullPointerException.
     */
    public static String GetDecStatusName(String Type) {
        String StatusName = StringUtils.getEmpty();
        if (Type.equals("L")) {
            StatusName = "海关入库";
        }
        if (Type.equals("E")) {
            StatusName = "退单";
        }
        if (Type.equals("G") || Type.equals("J")) {
            StatusName = "审结";
        }
        if (Type.equals("A") || Type.equals("D") || Type.equals("Z")) {
            StatusName = "删单";
        }
        if (Type.equals("P") || Type.equals("K") || Type.equals("W") || Type.equals("X") || Type.equals("I")) {
            StatusName = "放行";
        }
        if (Type.equals("R")) {
            StatusName = "结关";
        }
        if (Type.equals("C")) {
            StatusName = "查验通知";
        }
        return StatusName;
    }

    /**
     * Sets yem_exchangerate and yem_sumlocdecltotal, the local total being the rate times
     * yem_sumdecltotal. The organization's yem_ca_cusdec parameters pick the source. With a
     * yem_exchangetype key, or with an empty map, the rate comes from yem_ca_centralrate;
     * otherwise it comes from the platform exchange-rate table named in yem_exratetable. If no
     * rate is found, both fields keep their previous values.
     */
    public void Setexchangerate(Date yem_fiedatets, DynamicObject simpleBill) {
        BigDecimal sum = simpleBill.getBigDecimal("yem_sumdecltotal");
        if (simpleBill != null) {
            Map map = CommonUtils.getcaParameter(simpleBill.getLong("org.id"), "yem_ca_cusdec");
            if (map.containsKey("yem_exchangetype")) {
                // dates up to 2021-12-31 use the rates of 2022-01-04
                if (DateUtils.formatDate(DateUtils.getData(yem_fiedatets, "yyyy-MM-dd"), "yyyy-MM-dd").equals(DateUtils.formatDate("2021-12-31", "yyyy-MM-dd"))) {
                    yem_fiedatets = DateUtils.formatDate("2022-01-04", "yyyy-MM-dd");
                }
                // Together with the equality check above, any date on or before 2021-12-31 is
                // moved; later dates pass through unchanged.
                if (DateUtils.formatDate(DateUtils.getData(yem_fiedatets, "yyyy-MM-dd"), "yyyy-MM-dd").before(DateUtils.formatDate("2021-12-31", "yyyy-MM-dd"))) {
                    yem_fiedatets = DateUtils.formatDate("2022-01-04", "yyyy-MM-dd");
                }
                // Min and max bound the query on yem_date, and the results are ordered by
                // yem_date, so the earliest rate record in that range is the one used.
                Date Min = DateUtils.getMinMonthDate(yem_fiedatets);
                Date max = DateUtils.getMaxMonthDate(yem_fiedatets);
                QFilter filter = new QFilter("yem_date", ">=", Min).and(new QFilter("yem_date", "<=", max));
                DynamicObject currency = simpleBill.getDynamicObject("yem_currencybase");
                String yem_curr = currency.getString("number");
                // The rate column is named after the currency; for example, a currency number USD
                // reads column yem_usd. A bill without yem_currencybase throws here.
                String Fileid = "yem_" + yem_curr.toLowerCase();
                DynamicObject[] erpcurrency = BusinessDataServiceHelper.load("yem_ca_centralrate", "id,name,number,yem_date," + Fileid + "", new QFilter[]{filter}, "yem_date");
                if (erpcurrency != null && erpcurrency.length > 0) {
                    DynamicObject yem_ca_centralrate = erpcurrency[0];
                    if (yem_ca_centralrate != null) {
                        // The stored rate is divided by BigDecimalUtils.one_handred before use.
                        BigDecimal exchangerate = BigDecimalUtils.toBigDecimal(yem_ca_centralrate.getString(Fileid)).divide(BigDecimalUtils.one_handred);
                        simpleBill.set("yem_exchangerate", exchangerate);
                        simpleBill.set("yem_sumlocdecltotal", exchangerate.multiply(sum));
                    }
                }
            } else {
                if (YEM.isNotEmpty(map)) {
                    // yem_exratetable is read as a map holding the table's number, which is
                    // resolved to an id. CNY is the target currency and the bill currency is the
                    // source.
                    LinkedHashMap yem_exratetable = (LinkedHashMap) map.get("yem_exratetable");
                    String number = yem_exratetable.get("number").toString();
                    long exchangeratetableId = CommonUtils.getexratetable(number);
                    long localCurrencyId = CommonUtils.getcurrencyid("CNY");
                    long endCurrencyId = CommonUtils.getcurrencyid(simpleBill.getString("yem_currencybase.number"));
                    // If any id does not resolve to a positive value, or the date is null, the
                    // update is skipped entirely.
                    if (exchangeratetableId > 0 && localCurrencyId > 0L && endCurrencyId > 0L && yem_fiedatets != null) {
                        BigDecimal exchangerate = BigDecimal.ZERO;
                        // The same currency needs no lookup: the rate is 1, so the local total
                        // equals the declared total.
                        if (localCurrencyId == endCurrencyId) {
                            exchangerate = new BigDecimal(1);
                        } else {
                            // Converts from the bill currency to CNY using the table's rate for
                            // the date.
                            exchangerate = BaseDataServiceHelper.getExchangeRate(exchangeratetableId, endCurrencyId, localCurrencyId, yem_fiedatets);
                        }
                        simpleBill.set("yem_exchangerate", exchangerate);
                        simpleBill.set("yem_sumlocdecltotal", exchangerate.multiply(sum));
                    }
                } else {

                    // dates up to 2021-12-31 use the rates of 2022-01-04
                    if (DateUtils.formatDate(DateUtils.getData(yem_fiedatets, "yyyy-MM-dd"), "yyyy-MM-dd").equals(DateUtils.formatDate("2021-12-31", "yyyy-MM-dd"))) {
                        yem_fiedatets = DateUtils.formatDate("2022-01-04", "yyyy-MM-dd");
                    }
                    // Same cut-over as in the first branch, used here when the organization
                    // parameter map is empty.
                    if (DateUtils.formatDate(DateUtils.getData(yem_fiedatets, "yyyy-MM-dd"), "yyyy-MM-dd").before(DateUtils.formatDate("2021-12-31", "yyyy-MM-dd"))) {
                        yem_fiedatets = DateUtils.formatDate("2022-01-04", "yyyy-MM-dd");
                    }
                    Date Min = DateUtils.getMinMonthDate(yem_fiedatets);
                    Date max = DateUtils.getMaxMonthDate(yem_fiedatets);
                    QFilter filter = new QFilter("yem_date", ">=", Min).and(new QFilter("yem_date", "<=", max));
                    DynamicObject currency = simpleBill.getDynamicObject("yem_currencybase");
                    String yem_curr = currency.getString("number");
                    String Fileid = "yem_" + yem_curr.toLowerCase();
                    // Same ranged lookup and currency-named column as in the first branch.
                    DynamicObject[] erpcurrency = BusinessDataServiceHelper.load("yem_ca_centralrate", "id,name,number,yem_date," + Fileid + "", new QFilter[]{filter}, "yem_date");
                    if (erpcurrency != null && erpcurrency.length > 0) {
                        DynamicObject yem_ca_centralrate = erpcurrency[0];
                        if (yem_ca_centralrate != null) {
                            BigDecimal exchangerate = BigDecimalUtils.toBigDecimal(yem_ca_centralrate.getString(Fileid)).divide(BigDecimalUtils.one_handred);
                            simpleBill.set("yem_exchangerate", exchangerate);
                            simpleBill.set("yem_sumlocdecltotal", exchangerate.multiply(sum));
                        }
                    }
                }
            }
        }
    }

}
