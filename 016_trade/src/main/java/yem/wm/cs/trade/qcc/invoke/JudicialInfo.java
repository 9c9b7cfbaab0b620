/*
 * Builds one judicial-information record for a company and saves it. createJudicialInfo gets the
 * record from QCCUtil.setCommonFiled. Five private methods then each query one list endpoint
 * through QCCUtil.getRsData, with the company name as keyword and a page size of 20, and write
 * into that same record. Each method replaces its own entry collection and may set a header count
 * or total. The record is saved once, after all five have run, so an exception in any of them
 * means nothing is saved. getCaseType turns the short case-type code of a judgment document into a
 * label.
 */
package yem.wm.cs.trade.qcc.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.wm.cs.trade.common.QCCUtil;

/**
 * Function：司法信息
 **/
public class JudicialInfo {
    // 司法拍卖接口
    private static final String JUDICIAL_AUCTION = "https://api.qichacha.com/JudicialSaleCheck/GetList";
    // 严重违法信息接口
    private static final String SERIOUS_VIOLATION = "https://api.qichacha.com/SeriousIllegalCheck/GetList";
    // 限制高消费接口
    private static final String SUMPTUARY_CHECK = "https://api.qichacha.com/SumptuaryCheck/GetList";
    // 被执行人接口
    private static final String ENFORCEMENT_CHECK = "https://api.qichacha.com/ZhixingCheck/GetList";
    // 裁判文书详情
    private static final String JUDICIAL_DOCUMENT = "https://api.qichacha.com/JudgmentDocCheck/GetList";

    /**
     * param must hold the company name under "name". It is used both to pick the record and as the
     * search keyword for every query.
     */
    public static void createJudicialInfo(HashMap<String, String> param) {
        DynamicObject judicialInfo = QCCUtil.setCommonFiled("yem_cs_judicialinfo", param.get("name"));
        // The five calls write disjoint entry collections and header fields, so their order does
        // not change the result. Each call whose response has no "rs" key leaves its part of the
        // record as it was.
        constructJudicialAuction(judicialInfo,param);
        constructSeriousViolation(judicialInfo, param);
        constructSumptuaryCheck(judicialInfo, param);
        constructEnforcement(judicialInfo, param);
        constructJudicialDocument(judicialInfo, param);
        // Rows added above exist only in memory until this single save.
        SaveServiceHelper.save(new DynamicObject[]{judicialInfo});
    }

    /** 裁判文书 */
    private static void constructJudicialDocument(DynamicObject judicialInfo, HashMap<String, String> param) {
        HashMap<String, String> req = new HashMap<>();
        req.put("key", "裁判文书APIKEY");
        req.put("keyword", param.get("name"));
        req.put("pageSize", "20");
        String flag = "JudicialDocument";
        // getRsData returns a map. The code relies on "rs" marking a usable answer, "data" holding
        // the row array and, for the other endpoints, "page" holding the paging totals.
        HashMap<Object, Object> map = QCCUtil.getRsData(flag, req, JUDICIAL_DOCUMENT);
        // Without an "rs" key the response is treated as having no result. The existing entry rows
        // are kept, not cleared.
        if (!map.containsKey("rs")) {
            return;
        }
        DynamicObjectCollection documentCheckDC = judicialInfo.getDynamicObjectCollection("yem_cs_sfxx_cpws");
        // The collection is cleared only once the response is usable, so old rows are replaced
        // wholesale, not merged, and rows from repeated runs do not pile up.
        documentCheckDC.clear();
        // At most 20 rows come back, as set by pageSize. This table holds only that first page,
        // and no count of all documents is stored.
        JSONArray data = (JSONArray) map.get("data");
        for (Object datum : data) {
            JSONObject jo = (JSONObject) datum;
            DynamicObject row = documentCheckDC.addNew();
            row.set("yem_documentitle", jo.get("CaseName")); // 文书标题
            row.set("yem_brief", jo.get("CaseReason")); // 简要
            row.set("yem_casnumber", jo.get("CaseNo")); // 案件编号
            JSONArray party = jo.getJSONArray("PartyList"); // 当事人
            // Each party name is followed by one space, so parties A and B give "A B " with a
            // trailing space. An empty PartyList gives empty text.
            StringBuilder parties = new StringBuilder();
            for (Object partyEntry : party) {
                JSONObject partyObject = (JSONObject) partyEntry;
                String name = partyObject.getString("Name");
                parties.append(name).append(" ");
            }
            row.set("yem_party",parties); // 当事人
            row.set("yem_caseamt", jo.get("Amount")); // 涉案金额
            row.set("yem_refereeresult", jo.get("JudgeResult")); // 裁判结果摘要
            row.set("yem_publishdate", jo.getDate("PublishDate")); // 发布日期
            row.set("yem_judgmentdate", jo.getDate("JudgeDate")); // 裁判日期
            // The value comes from IsDefendant, and a missing key reads as false.
            row.set("yem_whetherdefendant", jo.getBooleanValue("IsDefendant")); // 是否被告
            // The raw code is mapped to a label, and a missing or unknown code becomes 其他.
            row.set("yem_casetype", getCaseType(jo.getString("CaseType"))); // 案件类型
        }
    }

    /** 被执行人 */
    private static void constructEnforcement(DynamicObject judicialInfo, HashMap<String, String> param) {
        HashMap<String, String> req = new HashMap<>();
        req.put("key", "被执行人APIKEY");
        req.put("keyword", param.get("name"));
        req.put("pageSize", "20");
        String flag = "Enforcement";
        HashMap<Object, Object> map = QCCUtil.getRsData(flag, req, ENFORCEMENT_CHECK);
        if (!map.containsKey("rs")) {
            return;
        }
        // yem_executor takes TotalRecords, the count of all matching records. This can exceed the
        // up to 20 rows written below: 35 records give 35 here but only 20 rows.
        JSONObject page = (JSONObject) map.get("page");
        int totalRecords = page.getIntValue("TotalRecords");
        judicialInfo.set("yem_executor", totalRecords);
        JSONArray data = (JSONArray) map.get("data");
        DynamicObjectCollection enforcementDc = judicialInfo.getDynamicObjectCollection("yem_cs_sfxx_bzxr");
        enforcementDc.clear();
        BigDecimal amount = BigDecimal.ZERO;
        for (Object datum : data) {
            JSONObject jo = (JSONObject) datum;
            DynamicObject row = enforcementDc.addNew();
            row.set("yem_filingtime", jo.getDate("Liandate")); // 立案时间
            row.set("yem_casenum", jo.get("Anno")); // 案号
            row.set("yem_executivecourt", jo.get("ExecuteGov")); // 执行法院
            // The raw Biaodi value goes into the row unchanged, and the sum below reads it again
            // as a number.
            row.set("yem_executarget", jo.get("Biaodi")); // 执行标的
            // jo.getDouble returns a boxed Double, which is null when Biaodi is missing; such a
            // row adds nothing. BigDecimal.valueOf goes through the double's string form,
            // so 0.1 adds as 0.1 and not as the binary expansion. The sum covers only the rows
            // returned on this page (at most 20), not every record behind TotalRecords.
            Double biaodi = jo.getDouble("Biaodi");
            if (biaodi != null) {
                amount = amount.add(BigDecimal.valueOf(biaodi)); // 执行标的合计
            }
        }
        // The total is written even when data is empty, in which case it is zero. For example,
        // Biaodi values 1000.5 and 200 give 1200.5.
        judicialInfo.set("yem_executorcheck", amount);
    }

    /** 限制高消费 */
    private static void constructSumptuaryCheck(DynamicObject judicialInfo, HashMap<String, String> param) {
        HashMap<String, String> req = new HashMap<>();
        req.put("key", "限制高消费APIKEY");
        req.put("keyword", param.get("name"));
        req.put("pageSize", "20");
        String flag = "SUMPTUARY_CHECK";
        HashMap<Object, Object> map = QCCUtil.getRsData(flag, req, SUMPTUARY_CHECK);
        if (!map.containsKey("rs")) {
            return;
        }
        // Rows are written before the count, and the count comes from TotalRecords, not from the
        // number of rows.
        JSONArray data = (JSONArray) map.get("data");
        DynamicObjectCollection sumptuaryCheckDc = judicialInfo.getDynamicObjectCollection("yem_cs_csxx_xzgxf");
        sumptuaryCheckDc.clear();
        for (Object datum : data) {
            JSONObject jo = (JSONObject) datum;
            DynamicObject row = sumptuaryCheckDc.addNew();
            row.set("yem_casenumber", jo.get("CaseNo")); //案号
            row.set("yem_relatedparty", jo.get("PersonName")); //相关当事人
            row.set("yem_foundationdate", jo.getDate("JudgeDate")); //成立日期
            row.set("yem_releasedate", jo.getDate("PublishDate")); // 发布日期
            row.set("yem_restrainingorder", jo.get("CompanyName")); //被限制令人
            row.set("yem_applicant", jo.get("Applicant")); // 申请人
        }
        JSONObject page = (JSONObject) map.get("page");
        // TotalRecords covers every matching record, while the table holds at most 20 of them.
        int totalRecords = page.getIntValue("TotalRecords");
        judicialInfo.set("yem_limithigh", totalRecords	);
    }

    /** 严重违法失信核查 */
    private static void constructSeriousViolation(DynamicObject judicialInfo, HashMap<String, String> param) {
        HashMap<String, String> req = new HashMap<>();
        req.put("key", "严重违法核查APIKEY");
        req.put("keyword", param.get("name"));
        req.put("pageSize", "20");
        String flag = "SeriousViolation";
        HashMap<Object, Object> map = QCCUtil.getRsData(flag, req, SERIOUS_VIOLATION);
        if (!map.containsKey("rs")) {
            return;
        }
        JSONArray data = (JSONArray) map.get("data");
        DynamicObjectCollection seriousViolationDc = judicialInfo.getDynamicObjectCollection("yem_cs_csxx_yzwf");
        seriousViolationDc.clear();
        for (Object datum : data) {
            JSONObject jo = (JSONObject) datum;
            DynamicObject row = seriousViolationDc.addNew();
            row.set("yem_type", jo.get("Type")); // 类型
            row.set("yem_reasonlisting", jo.get("AddReason")); //列入原因
            row.set("yem_inclusiontime", jo.getDate("AddDate")); //列入时间
            row.set("yem_decisionauthority", jo.get("AddOffice")); //决定机关
            row.set("yem_removalreason", jo.get("RemoveReason")); // 移除原因
            row.set("yem_removaldate", jo.get("RemoveDate")); // 移除日期
            row.set("yem_removalorgan", jo.get("RemoveOffice")); // 移除机关
        }
        // Unlike the other methods, this count is data.size(), the rows on this page only, so
        // pageSize caps it at 20. With 35 matches the field would still show 20.
        judicialInfo.set("yem_seriousviolation", data.size());
    }

    /** 司法拍卖信息 */
    private static void constructJudicialAuction(DynamicObject judicialInfo, HashMap<String, String> param) {
        HashMap<String, String> req = new HashMap<>();
        req.put("key", "司法拍卖APIKEY");
        req.put("keyword", param.get("name"));
        req.put("pageSize", "20");
        String flag = "JudicialAuction";
        HashMap<Object, Object> map = QCCUtil.getRsData(flag, req, JUDICIAL_AUCTION);
        if (!map.containsKey("rs")) {
            return;
        }
        // EvaluationPrice is written to the row as text and also summed as a number below.
        JSONArray data = (JSONArray) map.get("data");
        DynamicObjectCollection judicialAuctionDc = judicialInfo.getDynamicObjectCollection("yem_cs_csxx_sfpm");
        judicialAuctionDc.clear();
        BigDecimal auctionAmount = BigDecimal.ZERO;
        for (Object datum : data) {
            DynamicObject row = judicialAuctionDc.addNew();
            JSONObject jo = (JSONObject) datum;
            // Every row field is read with getString, so numbers land in the row as their text
            // form.
            row.set("yem_title", jo.getString("Name")); // 标题
            row.set("yem_courtappointment", jo.getString("Executegov")); // 法院指定
            row.set("yem_auctiontime", jo.getString("ActionRemark")); // 拍卖时间
            row.set("yem_startingprice", jo.getString("YiWu")); // 起拍价
            row.set("yem_valuation", jo.getString("EvaluationPrice")); // 估价
            // A null EvaluationPrice adds nothing. new BigDecimal(String) throws when it is not
            // numeric, and the whole save is then lost. For example, "1000" and "250.5" sum to 1250.5.
            String evaluationPrice = jo.getString("EvaluationPrice");
            if (evaluationPrice != null) {
                auctionAmount = auctionAmount.add(new BigDecimal(evaluationPrice)); // 拍卖总金额
            }
        }
        // yem_auctionamt sums only this page's rows, while yem_auction counts every matching
        // record from TotalRecords.
        JSONObject page = (JSONObject) map.get("page");
        judicialInfo.set("yem_auctionamt", auctionAmount);
        judicialInfo.set("yem_auction", page.getIntValue("TotalRecords"));
    }
    // zx-执行,zscq-知识产权,xz-行政,ms-民事,pc-赔偿,xs-刑事,gx-管辖案件,qsx-区际司法协助案件,gsx-国际司法协助案件,
    // zc-司法制裁案件,bq-非诉保全审查案件,其余为其他
    private static String getCaseType(String key) {
        // A switch on a null String throws NullPointerException, so this null check must come
        // before it.
        if (key == null) {
            return "其他";
        }
        // Codes are compared case-sensitively: "ms" gives 民事, but "MS" falls to default and gives
        // 其他.
        switch (key) {
            case "zx":
                return "执行";
            case "zscq":
                return "知识产权";
            case "xz":
                return "行政";
            case "ms":
                return "民事";
            case "pc":
                return "赔偿";
            case "xs":
                return "刑事";
            case "gx":
                return "管辖案件";
            case "qsx":
                return "区际司法协助案件";
            case "gsx":
                return "国际司法协助案件";
            case "zc":
                return "司法制裁案件";
            case "bq":
                return "非诉保全审查案件";
            default:
                return "其他";
        }
    }
}
