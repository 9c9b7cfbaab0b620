/*
 * Looks up one company by name through several remote company-data endpoints and writes the
 * answers into a single new yem_cs_businessinfo object, which is then saved. createBusinessInfo
 * runs three steps in a fixed order: the header fields, the shareholder entry, then the
 * equity-penetration entry. The header step also starts the capital-reduction and
 * operating-anomaly lookups. Each step sends a key/keyword map to QCCUtil.getRsData and reads "rs"
 * or "rp" from the returned map. Most steps return without touching their fields when "rs" is
 * absent. The only state shared between the steps is the DynamicObject passed along.
 */
package yem.wm.cs.trade.qcc.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.wm.cs.trade.common.QCCUtil;
import yem.base.common.utils.StringUtils;

public class BusinessInfo {

    /**
     * Endpoint URLs, passed as the third argument of QCCUtil.getRsData, one per kind of lookup.
     */
    private static final String BUSINESS_INFORMATION = "https://api.qichacha.com/ECIV4/GetBasicDetailsByName";
    private static final String HISTORY_RECORD = "https://api.qichacha.com/HistoryEciCheck/GetInfo";
    private static final String EXCEPTION_CHECK = "https://api.qichacha.com/ExceptionCheck/GetList";
    private static final String SHARE_HOLDER = "https://api.qichacha.com/ECIPartner/GetList";
    private static final String EQUITY_THROUGH = "https://api.qichacha.com/EquityThrough/GetEquityThrough";


    /**
     * Only the "name" entry of param is read, and it becomes the keyword of every request. A fresh
     * object is built on each call rather than an existing record being loaded.
     */
    public static void createBusinessInfo(HashMap<String, String> param){
        DynamicObject businessInfo = BusinessDataServiceHelper.newDynamicObject("yem_cs_businessinfo");

        // 构建头部信息
        constructHead(businessInfo, param.get("name"));
        // 股东信息
        queryShareHolder(businessInfo, param.get("name"));
        // 股权穿透
        queryEquityThrough(businessInfo, param.get("name"));

        // Save runs even when every lookup returned early, so a record holding only default values
        // can be stored.
        SaveServiceHelper.save(new DynamicObject[]{businessInfo});
    }


    /**
     * 构建头部信息
     */
    private static void constructHead(DynamicObject businessInfo, String companyName) {
        // Header fields come from one request. The capital-reduction and anomaly lookups are only
        // reached through parseJsonBusinessInfo, so they are skipped too when this request yields
        // no "rs".
        HashMap<String, String> req = new HashMap<String, String>() {{
            put("key", "暂定");
            put("keyword",companyName);
        }};


        String flag = "BusinessInformation";
        HashMap map = QCCUtil.getRsData(flag, req,BUSINESS_INFORMATION);
        if (!map.containsKey("rs")) {
            return;
        }

        parseJsonBusinessInfo((JSONObject) map.get("rs"), businessInfo, companyName);
    }


    /**
     * 股权穿透信息
     */
    private static void queryEquityThrough(DynamicObject businessInfo, String companyName) {
        HashMap<String, String> req = new HashMap<String, String>() {{
            put("key", "股权穿透APIKEY");
            put("keyword",companyName);
        }};
        String flag = "EQUITY_THROUGH";
        HashMap map = QCCUtil.getRsData("EQUITY_THROUGH",req, EQUITY_THROUGH);
        if(!map.containsKey("rs")){
            return;
        }

        // The entry is cleared only after "rs" is confirmed, so it then holds exactly the rows of
        // this response.
        DynamicObjectCollection equityDc = businessInfo.getDynamicObjectCollection("yem_cs_gsxx_gqct");
        equityDc.clear();

        JSONObject rs = (JSONObject)map.get("rs");
        JSONArray children = rs.getJSONArray("Children");
        parseEquityThrough(children, equityDc);
    }

    /**
     * Walks the equity tree depth first into one flat collection, adding each parent row before
     * its children's rows. For example, A with children B (which has child C) and D gives rows A,
     * B, C, D, and the nesting level is not recorded on the rows.
     */
    private static void parseEquityThrough(JSONArray children, DynamicObjectCollection equityDc) {
        for (int i = 0; i < children.size(); i++) {
            DynamicObject row = equityDc.addNew();
            JSONObject jo = children.getJSONObject(i);
            row.set("yem_companynamerow", jo.getString("Name")); // 公司名称（个人姓名）
            row.set("yem_type", getType(jo.getString("Category"))); // 类别
            String fundedRatio = jo.getString("FundedRatio");
            // Strips the percent sign, so "25%" is stored as "25". A null or empty ratio is stored
            // unchanged.
            if (!StringUtils.isEmpty(fundedRatio)) {
                fundedRatio = fundedRatio.replace("%", "");
            }
            row.set("yem_investment", fundedRatio); // 出资比例
            row.set("yem_subscription", jo.getString("ShouldCapi")); // 认购股权
            row.set("yem_shareholding", jo.getString("StockRightNum")); // 持股权数
            row.set("yem_status", jo.getString("ShortStatus")); // 状态

            // Recursion stops at nodes whose Children array is null or empty, so the call depth
            // equals the nesting depth of the response.
            JSONArray children1 = jo.getJSONArray("Children");
            if (children1 != null && !children1.isEmpty()) {
                parseEquityThrough(children1, equityDc);
            }
        }
    }

    /**
     * 获取股东信息
     */
    private static void queryShareHolder(DynamicObject businessInfo, String companyName) {

        HashMap<String, String> req = new HashMap<String, String>() {{
            put("key", "股东信息APIKEY");
            put("keyword",companyName);
            // Only one page of at most 20 shareholders is requested, and no further pages are
            // fetched.
            put("pageSize", "20");
        }};
        String flag = "ShareHolder";
        HashMap map = QCCUtil.getRsData(flag, req, SHARE_HOLDER);
        if(!map.containsKey("rs")){
            return;
        }

        // Here "rs" is treated as an array of holders, while the header lookup treats its "rs" as
        // a single object.
        JSONArray rs = (JSONArray)map.get("rs");
        DynamicObjectCollection shareHolderBody = businessInfo.getDynamicObjectCollection("yem_cs_gsxx_gdxx");

        shareHolderBody.clear();
        for (Object r : rs) {
            JSONObject jo = (JSONObject)r;
            DynamicObject row = shareHolderBody.addNew();
            row.set("yem_shareholdname", jo.getString("StockName")); // 股东名称
            row.set("yem_investortype", jo.getString("StockType")); // 投资人类型
            // "30.5%" becomes "30.5". Unlike the equity-through rows, there is no empty check
            // before replace.
            row.set("yem_shareholdingratio", jo.getString("StockPercent").replace("%","")); // 持股比例
            row.set("yem_subscribedcapital", jo.get("ShouldCapi")); // 认缴出资额（万元）
            row.set("yem_fundingtime", jo.getDate("ShoudDate")); // 出资时间
            row.set("yem_participationdate", jo.getDate("StakeDate")); // 参股日期
            row.set("yem_state", jo.getString("ShortStatus")); // 状态
        }
    }


    /**
     * 解析基本信息
     */
    private static void parseJsonBusinessInfo(JSONObject rs, DynamicObject businessInfo, String companyName) {
        // Copies the basic registration fields from "rs" and makes two more remote calls, one for
        // the capital reduction and one for the anomaly count.
        businessInfo.set("name", rs.getString("Name"));  // 公司名称
        businessInfo.set("yem_legalrepresenta", rs.getString("OperName")); // 法定代表人
        businessInfo.set("number", rs.getString("CreditCode")); // 统一社会信用代码
        businessInfo.set("yem_registrationum", rs.getString("No")); //工商注册号
        businessInfo.set("yem_datestablishment", rs.getDate("StartDate"));  // 成立日期
        businessInfo.set("yem_registecapital", rs.getString("RegistCapi")); // 注册资本
        businessInfo.set("yem_paidin", rs.getString("RecCap")); // 实缴资本
        // The reduction is measured against the current RegistCapi, which serves as the capital
        // after the last recorded change.
        businessInfo.set("yem_reduceamount", getHistoryRecord(companyName, rs.getString("RegistCapi"))); // 减资金额

        businessInfo.set("yem_anomchecking", getExceptionCheck(companyName)); // 经营异常
        //注销
        JSONObject revokeInfo = rs.getJSONObject("RevokeInfo");
        Date cancelDate = revokeInfo.getDate("CancelDate"); // 注销日期
        if (cancelDate != null) {
            businessInfo.set("yem_logout", true);
            businessInfo.set("yem_logoutdate", cancelDate);
            businessInfo.set("yem_logoutreason", revokeInfo.getString("CancelReason"));
        }
        // 吊销
        Date revokeDate = revokeInfo.getDate("RevokeDate");
        if (revokeDate != null) {
            businessInfo.set("yem_revoked", true);
            businessInfo.set("yem_revokedate", revokeDate);
            businessInfo.set("yem_revokedreason", revokeInfo.getString("RevokeReason"));
        }
        businessInfo.set("yem_businesscope", rs.getString("Scope"));

    }

    /**
     * 是否存在经营异常
     */
    private static int getExceptionCheck(String companyName) {
        // Reads "rp" directly, without the "rs" check the other lookups make.
        HashMap<String, String> req = new HashMap<String, String>() {{
            put("key", "暂定");
            put("keyword",companyName);
        }};
        String flag = "ExceptionCheck";
        HashMap map = QCCUtil.getRsData(flag, req, EXCEPTION_CHECK);

        JSONObject rs = ((JSONObject) map.get("rp")).getJSONObject("Result");
        // With VerifyResult 1 the result is the number of anomaly records, for example 3 entries
        // in Data gives 3. Any other value is returned as it is, for example 0.
        int verifyResult = rs.getIntValue("VerifyResult");// = 1，记录存在
        if (verifyResult == 1) {
            return rs.getJSONArray("Data").size();
        }
        return verifyResult;
    }

    /**
     * 减资金额
     */
    private static Double getHistoryRecord(String companyName, String registCapi) {
        // Returns null when "rs" is missing, which leaves yem_reduceamount empty. Otherwise the
        // "rp" part of the response is parsed.
        HashMap<String, String> req = new HashMap<String, String>() {{
            put("key", "暂定");
            put("keyword",companyName);
        }};
        String flag = "HistoryRecord";
        HashMap map = QCCUtil.getRsData(flag, req, HISTORY_RECORD);
        if(!map.containsKey("rs")){
            return null;
        }
        return parseJsonChangeRecord((JSONObject) map.get("rp"), registCapi);
    }

    /**
     * 减资金额
     */
    private static double parseJsonChangeRecord(JSONObject rp, String registCapi) {
        JSONObject rs = rp.getJSONObject("Result");
        // VerifyResult is unboxed by the comparison below, and 0 means no change records, giving a
        // reduction of 0.
        Integer verifyResult = rs.getInteger("VerifyResult");
        JSONObject data = rs.getJSONObject("Data");
        if (verifyResult == 0) {
            return 0;
        }
        JSONArray registerCapitalList = data.getJSONArray("RegistCapiList");

        // Each entry holds a former capital up to its ChangeDate. The capital after that change is
        // the next entry's old value, or the current capital after the last change, so only the
        // drops are summed, e.g. 500 -> 1500 -> 1000 gives a reduction of -500.
        registerCapitalList.sort(Comparator.comparing(e -> ((JSONObject) e).getString("ChangeDate")));
        double changeMoney = IntStream.range(0, registerCapitalList.size()).mapToDouble(i -> {
            // The unit suffix is removed before parsing. Any other non-numeric text makes
            // Double.parseDouble throw NumberFormatException.
            String oldValue = registerCapitalList.getJSONObject(i).getString("Oldvalue").replace("万元", "").trim();
            String newValue = (i + 1 < registerCapitalList.size()
                    ? registerCapitalList.getJSONObject(i + 1).getString("Oldvalue") : registCapi).replace("万元", "").trim();
            return Math.min(0, Double.parseDouble(newValue) - Double.parseDouble(oldValue));
        }).sum();
        // Every term is at most 0, so the sum is never positive. This check only turns a zero sum,
        // including -0.0, into a plain 0.
        if (changeMoney >= 0) {
            return 0;
        }
        return changeMoney;
    }

    // 获取类别
    private static String getType(String type) {
        switch (type) {
            case "0":
                type = "公司";
                break;
            case "1":
                type = "社会组织";
                break;
            case "2":
                type = "自然人";
                break;
            case "3":
                type = "香港公司";
                break;
            case "4":
                type = "政府机构和学校";
                break;
            case "5":
                type = "台湾公司";
                break;
            case "6":
                type = "私募基金产品";
                break;
            case "7":
                type = "医院";
                break;
            case "8":
                type = "海外公司";
                break;
            case "-1":
                type = "无法判断人或公司";
                break;
            case "-2":
                type = "其他(没有Id的人)";
                break;
            case "-3":
                type = "其他";
                break;
        }
        return type;
    }

}
