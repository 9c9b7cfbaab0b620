/*
 * Gathers annual reports, owed-tax notices and tax-violation records for one company name into an
 * object from QCCUtil.setCommonFiled, then saves it. The annual-report step fills the recent-year
 * header fields from the first report and adds one entry row per report. Each tax step reads
 * VerifyResult from "rp". When it is "0" the step stops early. Otherwise the step clears its
 * entry, adds one row per record and stores TotalRecords from the response's "page" as a count.
 */
package yem.wm.cs.trade.qcc.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.wm.cs.trade.common.QCCUtil;
import yem.base.common.utils.YEM;

public class FinanceTax {

    /**
     * Endpoint URLs, passed as the third argument of QCCUtil.getRsData, one per lookup.
     */
    private static final String ANNUAL_REPORT = "https://api.qichacha.com/AR/GetAnnualReport";
    private static final String TAX_OWE = "https://api.qichacha.com/TaxOweNoticeCheck/GetList";
    private static final String TAX_ILL = "https://api.qichacha.com/TaxIllegalCheck/GetList";


    /**
     * The three steps write into the same object in this order. The owed-tax step writes its count
     * to yem_taxarrears and the violation step to yem_taxviolation.
     */
    public static void createFinanceTax(HashMap<String,String> param){
        DynamicObject financeTax = QCCUtil.setCommonFiled("yem_cs_financetaxinfo", param.get("name"));
        // 年报信息
        constructAnnualReport(financeTax, param);
        // 欠税信息
        constructTaxOwe(financeTax,param);
        // 税收违法信息
        constructTaxIll(financeTax,param);

        // Save runs whatever the three steps found, so counts and entries that were skipped keep
        // their previous values.
        SaveServiceHelper.save(new DynamicObject[]{financeTax});

    }

    /**
     * 税收违法
     */
    private static void constructTaxIll(DynamicObject financeTax, HashMap<String, String> param) {
        HashMap<String, String> req = new HashMap<String, String>() {{
            put("key","税收违法核查APIKEY");
            put("keyword",param.get("name"));
        }};
        // A pageIndex in param is forwarded only for the violation lookup; the owed-tax request
        // never sends one.
        if(param.containsKey("pageIndex")){
            req.put("pageIndex",param.get("pageIndex"));
        }
        String flag = "TaxIllegalCheck";
        HashMap map = QCCUtil.getRsData(flag, req, TAX_ILL);
        JSONObject rs = ((JSONObject) map.get("rp")).getJSONObject("Result");
        String verifyResult = rs.getString("VerifyResult");
        // A VerifyResult of "0" means no records. The method returns before the entry is cleared
        // and before yem_taxviolation is written.
        if("0".equals(verifyResult)){
            return;
        }
        // Violation rows come from the map's "data" entry, whereas owed-tax rows come from
        // Result.Data inside "rp".
        JSONArray data = (JSONArray) map.get("data");

        DynamicObjectCollection taxIllDc = financeTax.getDynamicObjectCollection("yem_cs_csxx_sswf");
        taxIllDc.clear();

        for (Object datum : data) {
            DynamicObject row = taxIllDc.addNew();
            JSONObject dataObj = (JSONObject)datum;
            row.set("yem_releasedates",dataObj.getDate("PublishDate")); // 发布日期
            row.set("yem_naturecase",dataObj.get("CaseNature")); // 案件性质
            row.set("yem_belongsorgan",dataObj.get("TaxGov")); // 所属机关
            row.set("yem_illegalfacts",dataObj.get("IllegalContent")); // 违法事实
            row.set("yem_penalties",dataObj.get("PunishContent")); // 处罚情况
        }

        JSONObject page = (JSONObject) map.get("page");
        // The stored count is TotalRecords from "page", not the number of rows added here.
        // fastjson's getIntValue gives 0 when the key is absent.
        int totalRecords = page.getIntValue("TotalRecords");
        financeTax.set("yem_taxviolation", totalRecords);
    }

    /**
     * 欠税信息
     */
    private static void constructTaxOwe(DynamicObject financeTax, HashMap<String, String> param) {
        HashMap<String, String> req = new HashMap<String, String>() {{
            put("key","欠税APIKEY");
            put("keyword",param.get("name"));
        }};
        String flag = "TaxOweNoticeCheck";
        HashMap map = QCCUtil.getRsData(flag, req, TAX_OWE);

        JSONObject rs = ((JSONObject) map.get("rp")).getJSONObject("Result");
        String verifyResult = rs.getString("VerifyResult");
        // Same early return as the violation step: the entry and yem_taxarrears stay untouched
        // when VerifyResult is "0".
        if("0".equals(verifyResult)){
            return;
        }

        JSONArray data = rs.getJSONArray("Data");
        DynamicObjectCollection taxOweDc = financeTax.getDynamicObjectCollection("yem_cs_csxx_qsgg");
        // Clearing after the check means that, whenever records exist, the entry holds exactly
        // this response's rows.
        taxOweDc.clear();

        for (Object datum : data) {
            DynamicObject row = taxOweDc.addNew();
            JSONObject dataObj = (JSONObject)datum;
            row.set("yem_taxesowed",dataObj.get("Title")); // 欠税税种
            row.set("yem_taxbalance",dataObj.get("Amount")); // 当前欠税余额
            row.set("yem_balanceowed",dataObj.get("NewAmount")); // 新欠税余额
            row.set("yem_releasedate",dataObj.getDate("PublishDate")); // 发布日期
            row.set("yem_issuedby",dataObj.get("IssuedBy")); // 发布机关
        }

        JSONObject page = (JSONObject)map.get("page");
        int totalRecords = page.getIntValue("TotalRecords");
        financeTax.set("yem_taxarrears", totalRecords);
    }

    /**
     * 年报信息
     */
    private static void constructAnnualReport(DynamicObject financeTax, HashMap<String, String> param) {
        // Unlike the tax steps, this entry is cleared before the request is sent, so it is emptied
        // whatever the lookup returns.
        DynamicObjectCollection annualReportDc = financeTax.getDynamicObjectCollection("yem_cs_csxx_qynb");
        annualReportDc.clear();
        HashMap<String, String> req = new HashMap<String, String>() {{
            put("key","年报APIKEY");
            put("keyword",param.get("name"));
        }};
        String flag = "AnnualReport";
        HashMap map = QCCUtil.getRsData(flag, req, ANNUAL_REPORT);
        JSONArray rs = (JSONArray)map.get("rs");
        // The header fields are taken from the first array element only. The code does not sort by
        // Year, so it relies on the response order.
        if(!rs.isEmpty()){
            // 总资产/利润解析
            JSONObject rsDatum = (JSONObject)rs.get(0);
            financeTax.set("yem_recentyears",rsDatum.getString("Year"));
            JSONObject assetsData = rsDatum.getJSONObject("AssetsData");
            // Header fields keep the raw strings, while the entry rows below pass the same values
            // through YEM.convertStringToNumber.
            financeTax.set("yem_recentyearasset",assetsData.getString("TotalAssets")); // 资产总额
            financeTax.set("yem_recentyearsbusiness",assetsData.getString("GrossTradingIncome")); // 经营毛利润
            financeTax.set("yem_recentyearsprofit",assetsData.getString("TotalProfit")); // 利润总额
            financeTax.set("yem_recentyearsnetprofit",assetsData.getString("NetProfit")); // 纯利润
            financeTax.set("yem_recentyearsliability",assetsData.getString("TotalLiabilities")); // 负债总额
        }

        // Every report, including the first one already used for the header, gets its own entry
        // row.
        for (Object r : rs) {
            JSONObject jo = (JSONObject)r;
            JSONObject assetsData = jo.getJSONObject("AssetsData");
            DynamicObject row = annualReportDc.addNew();
            row.set("yem_year",jo.getString("Year")); // 年份
            row.set("yem_totalassets", YEM.convertStringToNumber(assetsData.getString("TotalAssets"))); // 资产总额（万元）
            row.set("yem_totalequity", YEM.convertStringToNumber(assetsData.getString("TotalOwnersEquity"))); // 所有者权益合计（万元）
            row.set("yem_operatingincome",YEM.convertStringToNumber(assetsData.getString("GrossTradingIncome"))); // 经营毛利润（万元）
            row.set("yem_grossprofit",YEM.convertStringToNumber(assetsData.getString("TotalProfit"))); // 利润总额（万元）
            row.set("yem_totalrevenue",YEM.convertStringToNumber(assetsData.getString("MainBusinessIncome"))); // 营业总收入（万元）
            row.set("yem_netprofit",YEM.convertStringToNumber(assetsData.getString("NetProfit"))); // 纯利润（万元)
            row.set("yem_totaltaxpaid",YEM.convertStringToNumber(assetsData.getString("TotalTaxAmount"))); // 纳税总额（万元)
            row.set("yem_totalliabilities",YEM.convertStringToNumber(assetsData.getString("TotalLiabilities"))); // 负债总额（万元)

        }
    }

}
