/*
 * Builds one business-information record for a company and saves it. createManagementInfo gets the
 * record from QCCUtil.setCommonFiled. Five private methods then each query one endpoint through
 * QCCUtil.getRsData, keyed by the company name, and fill that same record. Four of them replace an
 * entry collection and set a count from the page's TotalRecords; the liquidation step instead sets
 * two header fields from a single detail object. A step whose response has no "rs" key leaves its
 * part of the record unchanged, and one save at the end stores everything, so an exception in any
 * step stops the save.
 */
package yem.wm.cs.trade.qcc.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.wm.cs.trade.common.QCCUtil;

/**
 * Function：经营信息
 **/
public class ManagementInfo {
    // 行政处罚信息
    private static final String ADMINISTRATIVE_DECISION = "https://api.qichacha.com/AdminPenaltyCheck/GetList";
    // 环保处罚信息
    private static final String ENV_PUNISH = "https://api.qichacha.com/EnvPunishmentCheck/GetList";
    // 破产重整信息
    private static final String BANKRUPTCY_CHECK = "https://api.qichacha.com/BankruptcyCheck/GetList";
    // 债券违约信息
    private static final String CREDITOR_BREACH = "https://api.qichacha.com/CreditorBreachCheck/GetList";
    // 清算信息
    private static final String LIQUIDATION = "https://api.qichacha.com/LiquidationCheck/GetDetail";
    public static void createManagementInfo(HashMap<String, String> param) {
        DynamicObject managementInfo = QCCUtil.setCommonFiled("yem_cs_management", param.get("name"));
        // Each step writes its own collection and fields, so their order matters only in that all
        // of them must run before the save.
        penaltyDecisionDc(managementInfo,param);
        envPunish(managementInfo, param);
        bankruptcyCheck(managementInfo, param);
        creditorBreach(managementInfo, param);
        liquidation(managementInfo, param);
        SaveServiceHelper.save(new DynamicObject[]{managementInfo});
    }

    /** 清算核查 */
    private static void liquidation(DynamicObject managementInfo, HashMap<String, String> param) {
        HashMap<String, String> req = new HashMap<>();
        req.put("key", "清算核查APIKEY");
        req.put("keyword", param.get("name"));
        req.put("pageSize", "20");
        String flag = "Liquidation";
        HashMap<Object, Object> map = QCCUtil.getRsData(flag, req, LIQUIDATION);
        // This detail endpoint returns data as a single object, not an array, so no rows are
        // added. Without "rs", the person-in-charge and member fields keep their earlier values.
        if (map.containsKey("rs")) {
            JSONObject data = (JSONObject)map.get("data");
            String leader = data.getString("Leader");
            String member = data.getString("Member");
            managementInfo.set("yem_personcharge", leader); //负责人
            managementInfo.set("yem_member", member); // 成员
        }
    }

    /** 债券违约 */
    private static void creditorBreach(DynamicObject managementInfo, HashMap<String, String> param) {
        HashMap<String, String> req = new HashMap<>();
        req.put("key", "破产重整APIKEY");
        req.put("keyword", param.get("name"));
        // searchType is sent only to this endpoint; the other steps send just key, keyword and
        // pageSize.
        req.put("searchType", "1");
        req.put("pageSize", "20");
        String flag = "CreditorBreach";
        HashMap<Object, Object> map = QCCUtil.getRsData(flag, req, CREDITOR_BREACH);
        if (!map.containsKey("rs")) {
            return;
        }
        DynamicObjectCollection creditorDc = managementInfo.getDynamicObjectCollection("yem_cs_jyxx_zjwy");
        creditorDc.clear();
        JSONArray data = (JSONArray) map.get("data");
        BigDecimal capital = BigDecimal.ZERO;
        BigDecimal interest = BigDecimal.ZERO;
        for (Object datum : data) {
            DynamicObject row = creditorDc.addNew();
            JSONObject jo = (JSONObject) datum;
            row.set("yem_abbreviation", jo.get("ShortName")); //债券简称
            row.set("yem_bondtype", jo.get("BondType")); //债券类型
            row.set("yem_defaultstatus", jo.get("Status")); //违约状态
            row.set("yem_firstdefault", jo.getDate("FirstBreakDate")); // 首次违约
            // getDoubleValue turns a missing amount into 0.0 for the row, and the sums below
            // treat a missing amount as zero.
            row.set("yem_liquidatedsum", jo.getDoubleValue("TotalAmount")); // 累计违约金额
            row.set("yem_defaultinterest", jo.getDoubleValue("TotalInterest")); // 累计违约利息
            row.set("yem_expirydate", jo.getDate("EndDate")); // 截至日期
            // getBigDecimal keeps each amount's exact decimal for the sums, while the row holds
            // the double form. For example, TotalAmount 100.5 plus one missing amount sums to
            // 100.5.
            capital = capital.add(jo.getBigDecimal("TotalAmount") == null ? BigDecimal.ZERO : jo.getBigDecimal("TotalAmount"));
            interest = interest.add(jo.getBigDecimal("TotalInterest") == null ? BigDecimal.ZERO : jo.getBigDecimal("TotalInterest"));
        }
        JSONObject page = (JSONObject) map.get("page");
        // The count is TotalRecords, the full number of matches, while the two sums cover only the
        // up to 20 rows on this page.
        managementInfo.set("yem_bonddefault",page.get("TotalRecords")); //债券违约
        managementInfo.set("yem_bondscumulative", capital); //累计债券金额
        managementInfo.set("yem_cumulativedefault", interest); // 累计违约
    }

    /** 破产重整 */
    private static void bankruptcyCheck(DynamicObject managementInfo, HashMap<String, String> param) {
        HashMap<String, String> req = new HashMap<>();
        req.put("key", "破产重整APIKEY");
        req.put("keyword", param.get("name"));
        req.put("pageSize", "20");
        String flag = "BankruptcyCheck";
        HashMap<Object, Object> map = QCCUtil.getRsData(flag, req, BANKRUPTCY_CHECK);
        if (!map.containsKey("rs")) {
            return;
        }
        DynamicObjectCollection bankruptcyDc = managementInfo.getDynamicObjectCollection("yem_cs_jyxx_pccz");
        // The collection is cleared only after a usable response, so old rows are replaced rather
        // than appended to.
        bankruptcyDc.clear();
        JSONArray data = (JSONArray) map.get("data");
        for (Object datum : data) {
            DynamicObject row = bankruptcyDc.addNew();
            JSONObject jo = (JSONObject) datum;
            row.set("yem_casenum",jo.get("CaseNo")); //案号
            row.set("yem_publicdate",jo.getDate("PublicDate")); // 发布日期
            JSONArray applicantList = jo.getJSONArray("ApplicantList");
            // The names are joined with ", ". An empty list gives "". A null list, when the key is
            // missing, also gives "".
            String applicants = applicantList == null ? "" : applicantList.stream()
                    .map(e -> ((JSONObject) e).getString("Name"))
                    .collect(Collectors.joining(", "));
            row.set("yem_applicant", applicants); //申请人

            JSONArray respondentList = jo.getJSONArray("RespondentList");
            // This uses the same joining as for applicants: names in list order separated by ", ",
            // so A and B give "A, B".
            String respondent = respondentList == null ? "" : respondentList.stream()
                    .map(e -> ((JSONObject) e).getString("Name"))
                    .collect(Collectors.joining(", "));
            row.set("yem_respondent", respondent); //被申请人
        }
        // The count comes from the page's TotalRecords and may exceed the number of rows written.
        managementInfo.set("yem_insolreorganiza", ((JSONObject) map.get("page")).get("TotalRecords"));
    }

    /** 环保处罚信息 */
    private static void envPunish(DynamicObject managementInfo, HashMap<String, String> param) {
        HashMap<String, String> req = new HashMap<>();
        req.put("key", "环境处罚APIKEY");
        req.put("keyword", param.get("name"));
        req.put("pageSize", "20");
        String flag = "EnvPunish";
        HashMap<Object, Object> map = QCCUtil.getRsData(flag, req, ENV_PUNISH);
        if (!map.containsKey("rs")) {
            return;
        }
        DynamicObjectCollection envDc = managementInfo.getDynamicObjectCollection("yem_cs_jyxx_hbcf");
        envDc.clear();
        JSONArray data = (JSONArray) map.get("data");
        for (Object datum : data) {
            DynamicObject row = envDc.addNew();
            JSONObject jo = (JSONObject) datum;
            row.set("yem_decisionsymbol", jo.get("CaseNo")); //决定书号
            row.set("yem_illegaltype", jo.get("IllegalType")); // 违法类型
            // String concatenation places the amount after the fixed label, so 5000 gives
            // 罚款金额5000. A missing amount appears as the text null.
            row.set("yem_penaltyresults", "罚款金额" + jo.get("PunishAmt"));
            row.set("yem_penaltydate", jo.getDate("PunishDate")); // 处罚日期
            row.set("yem_penaltyunit", jo.get("PunishGov")); // 处罚单位
        }
        JSONObject page = (JSONObject) map.get("page");
        managementInfo.set("yem_environmentalpenalty", page.getIntValue("TotalRecords"));
    }

    /** 处罚决定文书 */
    private static void penaltyDecisionDc(DynamicObject managementInfo, HashMap<String, String> param) {
        HashMap<String, String> req = new HashMap<>();
        req.put("key", "处罚决定文书APIKEY");
        req.put("keyword", param.get("name"));
        req.put("pageSize", "20");
        String flag = "PenaltyDecision";
        HashMap<Object, Object> map = QCCUtil.getRsData(flag, req, ADMINISTRATIVE_DECISION);
        if (!map.containsKey("rs")) {
            return;
        }
        JSONArray data = (JSONArray) map.get("data");
        DynamicObjectCollection administrativeDc = managementInfo.getDynamicObjectCollection("yem_cs_jyxx_xzcs");
        administrativeDc.clear();
        for (Object datum : data) {
            JSONObject jo = (JSONObject) datum;
            DynamicObject row = administrativeDc.addNew();
            row.set("yem_decisioninstrument", jo.get("DocNo"));// 决定书文号
            row.set("yem_majorviolations", jo.get("PunishReason"));// 主要违法违规事实
            // Every row gets the same fixed penalty type; no response value is read for it.
            row.set("yem_typepenalty","行政处罚"); //行政处罚
            row.set("yem_penalties", jo.get("PunishResult"));// 行政处罚内容
            row.set("yem_punishmentauthority", jo.get("PunishOffice"));//处罚机关
            row.set("yem_dateofissue", jo.getDate("PunishDate"));//处罚日期
        }
        JSONObject page = (JSONObject) map.get("page");
        // getIntValue gives 0 when TotalRecords is missing.
        managementInfo.set("yem_executivepenalty", page.getIntValue("TotalRecords"));
    }
}
