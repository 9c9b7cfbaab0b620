/*
 * Builds a personnel record for a company. It lists the company's main staff and, for each one,
 * runs a dishonesty check whose hits are gathered in a second table. createPersonIfo gets the
 * record from QCCUtil.setCommonFiled. enterpriseEmployee fills both tables, calling sxCheck once
 * per employee with the shared request map, and one save stores the result.
 */
package yem.wm.cs.trade.qcc.invoke;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.wm.cs.trade.common.QCCUtil;

/**
 * Function：人员信息
 **/
public class PersonInfo {
    // 主要人员
    private static final String EMPLOYEE = "https://api.qichacha.com/ECIEmployee/GetList";
    // 失信核查api
    private static final String SX_CHECK = "https://api.qichacha.com/PersonHisSXCheck/GetList";


    public static void createPersonIfo(HashMap<String, String> param) {
        DynamicObject personInfo = QCCUtil.setCommonFiled("yem_cs_personnel1", param.get("name"));
        enterpriseEmployee(personInfo, param);
        SaveServiceHelper.save(new DynamicObject[]{personInfo});
    }

    /** 企业主要人员 */
    private static void enterpriseEmployee(DynamicObject personInfo, HashMap<String, String> param) {
        HashMap<String, String> req = new HashMap<>();
        req.put("key", "主要人员APIKEY");
        req.put("keyword", param.get("name"));
        req.put("pageSize", "20");
        String flag = "EMPLOYEE";
        HashMap<Object, Object> map = QCCUtil.getRsData(flag, req, EMPLOYEE);
        if (!map.containsKey("rs")) {
            return;
        }
        DynamicObjectCollection employeeDc = personInfo.getDynamicObjectCollection("yem_cs_ryxx_zyry");
        employeeDc.clear();
        // The check table is cleared here, once, because sxCheck only appends. Clearing it per
        // employee would drop the earlier employees' hits.
        personInfo.getDynamicObjectCollection("yem_cs_ryxx_sx").clear();
        // Here the employee rows are read from "rs" itself, not from "data" as in the other
        // lookups.
        JSONArray rs = (JSONArray) map.get("rs");
        for (Object r : rs) {
            JSONObject jo = (JSONObject) r;
            DynamicObject row = employeeDc.addNew();
            String personName = jo.getString("Name");
            row.set("yem_ename", personName);
            row.set("yem_job", jo.get("Job"));
            // Each pass sets personName in the one shared map and runs the check for that employee.
            req.put("personName", personName);
            // 调用失信核查api
            sxCheck(personInfo, req);
        }
    }

    /** 失信核查 */
    private static void sxCheck(DynamicObject personInfo, HashMap<String, String> req) {
        String flag = "SX_CHECK";
        HashMap<Object, Object> map = QCCUtil.getRsData(flag, req, SX_CHECK);
        if (!map.containsKey("rs")) {
            return;
        }
        DynamicObjectCollection sxDc = personInfo.getDynamicObjectCollection("yem_cs_ryxx_sx");
        JSONArray data = (JSONArray) map.get("data");
        JSONObject page = (JSONObject) map.get("page");
        for (Object datum : data) {
            DynamicObject row = sxDc.addNew();
            JSONObject jo = (JSONObject) datum;
            row.set("yem_name",req.get("personName")); //姓名
            // Each row repeats the person's total hit count from TotalRecords, which can exceed
            // the rows written for that person.
            row.set("yem_quantities",page.getIntValue("TotalRecords")); //数量
            row.set("yem_liandate",jo.getDate("Liandate")); //立案日期
            row.set("yem_anno",jo.get("Anno")); //案号
            row.set("yem_executegov",jo.get("Executegov")); //执行法院
            row.set("yem_executestatus",jo.get("Executestatus")); //状态
            row.set("yem_publicdate",jo.getDate("Publicdate")); // 发布日期
            row.set("yem_executeno",jo.get("Executeno")); //执行依据文号
            row.set("yem_actionremark",jo.get("ActionRemark")); //有效状态
            row.set("yem_amount",jo.get("Amount")); //涉案金额
        }
        // This is set after every call to the size of the whole table, so it ends as the sum over
        // all employees: 2 hits for one and 3 for another give 5. A call with no "rs" returns
        // early and leaves the earlier value.
        personInfo.set("yem_untrustworthiness", sxDc.size());
    }
}
