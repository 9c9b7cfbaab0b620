/*
 * Refreshes a whole customs reference table from the remote service after the list's yem_gxsj
 * operation. afterDoOperation triggers syncCaData, which uses the list's bill form id to pick the
 * endpoint and connection parameters, gets a token and fetches the full array with Util.unti.
 * Ordinary code tables go to saveRecords, which creates or updates one stored record per remote
 * row; the exchange-rate table goes to saveRates, which creates or updates one record per day.
 * Every record goes through its own save operation, and the list refreshes afterwards when the
 * triggering operation succeeded.
 */
package yem.wm.ca.affairs.baseorgtpl.list;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import yem.base.common.utils.YEM;
import yem.wm.conmmon.common.CommonUtils;
import yem.wm.conmmon.utils.Util;

public class BaseorgtplListPlugin extends AbstractListPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        IFormView view = this.getView();
        // The sync runs before the result check, so it happens even when the yem_gxsj operation
        // failed; that result only decides whether the list refreshes, and failures of the
        // individual saves do not change it.
        if ("yem_gxsj".equals(operateKey)) {
            syncCaData();
            OperationResult operationResult = e.getOperationResult();
            if (operationResult.isSuccess()) {
                view.invokeOperation("refresh");
            }
        }
    }

    private void syncCaData() {
        // The bill form id serves as the endpoint key, the parameter key and the entity name that
        // records are loaded and created under.
        String value = ((IListView) this.getView()).getBillFormId();
        long currentOrgId = YEM.getCurrentOrgId();
        Map<String, String> caParameter = CommonUtils.getcaParameter(currentOrgId, value);
        Map<String, String> map = new HashMap<>();
        map.put("yem_ca_unitcode", "/admin-api/ca/bd-unit/page");//单位
        map.put("yem_ca_typeshipping", "/admin-api/ca/bd-transport-method/page");//运输方式代码
        map.put("yem_ca_transacmethod", "/admin-api/ca/bd-transaction-method/page");//成交方式代码
        map.put("yem_ca_regulaappro", "/admin-api/ca/bd-supervision-mode/page");//监管方式
        map.put("yem_ca_port", "/admin-api/ca/bd-ports/page");//港口代码
        map.put("yem_ca_naturelevyexemp", "/admin-api/ca/bd-exemption-nature/page");//征免性质代码
        map.put("yem_ca_centralrate", "/admin-api/ca/bd-exchange-rate-cny/page");//汇率管理
        map.put("yem_ca_domesticports", "/admin-api/ca/bd-domestic-ports/page");//国内港口
        map.put("yem_ca_domesticregion", "/admin-api/ca/bd-domestic-area/page");//国内地区
        map.put("yem_ca_cusareacode", "/admin-api/ca/bd-customs-area/page");//海关关区
        map.put("yem_ca_currencycode", "/admin-api/ca/bd-currency/page");//币制代码
        map.put("yem_ca_region", "/admin-api/ca/bd-country-region/page");//国别代码


        String url = map.get(value);
        Map<String, String> tokenUrl = Util.token(caParameter);
        JSONArray res = null;
        if (tokenUrl != null) {
            // One fetch serves both paths; a form id outside the map leaves url null and matches
            // neither branch below.
            res = Util.unti(url, tokenUrl, caParameter);
            // The eleven types other than yem_ca_centralrate share the per-row path.
            if ("yem_ca_unitcode".equals(value) || "yem_ca_typeshipping".equals(value) || "yem_ca_transacmethod".equals(value) ||
                    "yem_ca_regulaappro".equals(value) || "yem_ca_naturelevyexemp".equals(value) ||
                    "yem_ca_port".equals(value) || "yem_ca_domesticports".equals(value) || "yem_ca_domesticregion".equals(value) ||
                    "yem_ca_cusareacode".equals(value) || "yem_ca_currencycode".equals(value) || "yem_ca_region".equals(value)) {
                saveRecords(res, value);

            } else if ("yem_ca_centralrate".equals(value)) {
                saveRates(res, value);
            }

        }

    }

    /**
     * Rows carrying date as a year, month, day array, currencyCode and exchangeRate become one map
     * of code to rate per day; a later duplicate code on a day replaces the earlier rate.
     */
    private void saveRates(JSONArray res, String value) {
        // 遍历JSON数组
        Map<Date, Map<String, Object>> categoryFieldsMap = new HashMap<>();
        for (Object o : res) {
            JSONObject jo = (JSONObject) o;
            JSONArray dateArray = (JSONArray) jo.get("date");

            // 将JSON数组中的日期数组转换为 LocalDate 对象
            LocalDate localDate = LocalDate.of((Integer) dateArray.get(0), (Integer) dateArray.get(1), (Integer) dateArray.get(2));
            // Midnight in the JVM default zone is the key, so every row for the same day lands in
            // one group.
            Date date = Date.from(localDate.atStartOfDay(ZoneId.systemDefault()).toInstant());

            String currencyCode = (String) jo.get("currencyCode");
            Object exchangeRate = jo.get("exchangeRate");
            // 检查分类是否已存在，如果不存在则创建新的Map
            if (categoryFieldsMap.containsKey(date)) {
                Map<String, Object> currencyRecord = categoryFieldsMap.get(date);
                // 将currencyCode -> exchangeRate 映射添加到Map中
                currencyRecord.put(currencyCode, exchangeRate);
                categoryFieldsMap.put(date, currencyRecord);
            } else {
                Map<String, Object> currencyRecord = new HashMap<>();
                currencyRecord.put(currencyCode, exchangeRate);
                categoryFieldsMap.put(date, currencyRecord);
            }

        }

        for (Date categoryTime : categoryFieldsMap.keySet()) {
            Map<String, Object> currencyRecord = categoryFieldsMap.get(categoryTime);
            // 查询当前分类的数据
            DynamicObject existingEntry = BusinessDataServiceHelper.loadSingle(value, "id", new QFilter[]{new QFilter("number", "=", categoryTime.toString())});
            DynamicObject dynamicObject;
            if (existingEntry != null) {
                // 如果存在，更新现有记录
                dynamicObject = BusinessDataServiceHelper.loadSingle(existingEntry.get("id"),
                        existingEntry.getDynamicObjectType().getName());
            } else {
                // 如果不存在，创建一个新的DynamicObject
                dynamicObject = BusinessDataServiceHelper.newDynamicObject(value);
            }


            // Each code whose yem_ plus code field exists is written, e.g. usd into yem_usd. Every
            // day group holds at least one currency, so the header fields set inside this loop are
            // always written, with the same values on each pass.
            for (Object s : currencyRecord.keySet()) {
                // 根据汇率创建或更新字段
                if (dynamicObject.containsProperty("yem_" + s.toString())) {
                    dynamicObject.set("yem_" + s, currencyRecord.get(s));
                }
                dynamicObject.set("number", categoryTime.toString());
                dynamicObject.set("name", categoryTime.toString());
                dynamicObject.set("yem_date", categoryTime);
                // Organisation, status, user ids and timestamps are fixed values that overwrite
                // earlier ones when an existing record is updated.
                dynamicObject.set("createorg", Util.getorg("100000"));
                dynamicObject.set("useorg", Util.getorg("100000"));
                dynamicObject.set("status", "C");
                dynamicObject.set("enable", "1");
                dynamicObject.set("creator", 1L);
                dynamicObject.set("modifier", 1L);
                dynamicObject.set("yem_auditor", 1L);
                dynamicObject.set("createtime", new Date());
                dynamicObject.set("modifytime", new Date());
                dynamicObject.set("yem_audittime", new Date());
            }
            // One save per day group; a failure only changes the message shown and the loop goes
            // on to the next day.
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", value,
                    new DynamicObject[]{dynamicObject}, OperateOption.create());
            if (saveResult.isSuccess()) {
                this.getView().showMessage("同步成功！！！");
            } else {
                this.getView().showMessage("保存失败，请联系管理员。");
            }
        }
    }

    /**
     * Creates or updates one stored record per fetched row. Rows are matched through yem_getid,
     * which holds the remote id, so a repeat sync updates earlier records instead of adding
     * duplicates, while a row with an unseen id creates a new record.
     */
    private void saveRecords(JSONArray res, String value) {
        for (Object o : res) {
            JSONObject jo = (JSONObject) o;
            String jsonid = jo.getString("id");
            //通过单位代码中id对应海关单位的id ，来查询单位代码是否已有数据
            DynamicObject existingEntry = BusinessDataServiceHelper.loadSingle(value, "id", new QFilter[]{new QFilter("yem_getid", "=", jsonid)});

            DynamicObject dynamicObject = null;
            if (existingEntry != null) {
                // 如果存在，更新现有记录
                dynamicObject = BusinessDataServiceHelper.loadSingle(existingEntry.getLong("id"), value);
            } else {
                // 如果不存在，创建一个新的DynamicObject
                dynamicObject = BusinessDataServiceHelper.newDynamicObject(value);
            }

            // Type-specific extras: ports copy nation, domestic regions mark, currencies cusCode
            // and inspecCode, country regions taxRateMark and shipTaxMark.
            if ("yem_ca_port".equals(value)) {
                dynamicObject.set("yem_commcountryid", jo.get("nation"));
            } else if ("yem_ca_domesticregion".equals(value)) {
                dynamicObject.set("yem_propertymarker", jo.get("mark"));
            } else if ("yem_ca_currencycode".equals(value)) {
                dynamicObject.set("yem_odldeccode", jo.get("cusCode"));
                dynamicObject.set("yem_inspectionno", jo.get("inspecCode"));
            } else if ("yem_ca_region".equals(value)) {
                dynamicObject.set("yem_taxrate", jo.get("taxRateMark"));
                dynamicObject.set("yem_tgeneralmark", jo.get("shipTaxMark"));

            }

            dynamicObject.set("number", jo.get("code"));
            dynamicObject.set("name", jo.get("name"));
            // Writing the remote id back is what lets the yem_getid lookup find this record on the
            // next sync.
            dynamicObject.set("yem_getid", jsonid);
            dynamicObject.set("yem_namecn", jo.get("nameEn"));
            // When nameShort is absent the abbreviation falls back to code.
            Object nameShort = jo.get("nameShort");
            if (nameShort != null) {
                dynamicObject.set("yem_abbreviated", nameShort);
            } else {
                dynamicObject.set("yem_abbreviated", jo.get("code"));
            }


            // Organisation, status, enable flag, user ids and timestamps get fixed values,
            // replacing whatever an existing record held.
            dynamicObject.set("createorg", Util.getorg("100000"));
            dynamicObject.set("useorg", Util.getorg("100000"));
            dynamicObject.set("status", "C");
            dynamicObject.set("enable", "1");
            dynamicObject.set("creator", 1L);
            dynamicObject.set("modifier", 1L);
            dynamicObject.set("yem_auditor", 1L);
            dynamicObject.set("createtime", new Date());
            dynamicObject.set("modifytime", new Date());
            dynamicObject.set("yem_audittime", new Date());


            // Each row is saved on its own, so a failed save leaves rows already saved in place
            // and the loop continues with the next row.
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", value,
                    new DynamicObject[]{dynamicObject}, OperateOption.create());
            if (saveResult.isSuccess()) {
                this.getView().showMessage("同步成功！！！");
            } else {
                this.getView().showMessage("保存失败，请联系管理员。");
            }
        }

    }


}
