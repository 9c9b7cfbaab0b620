/*
 * Pulls reference data from a remote customs service into the open base-data form when the toolbar
 * item yem_baritemap is clicked. registerListener hooks the tbmain toolbar to itemClick, which
 * calls syncCaData. syncCaData uses the form's entity type to pick the endpoint and connection
 * parameters, gets a token through Util.token, then takes one of two paths. Ordinary code tables
 * fetch the single object linked to the form's yem_getid and copy it onto the form through
 * saveRecord. The exchange-rate table fetches rows for the form's date, groups them by day in
 * saveRates and saves the form once per day group.
 */
package yem.wm.ca.affairs.baseorgtpl.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.jetbrains.annotations.NotNull;

import yem.base.common.utils.YEM;
import yem.wm.conmmon.common.CommonUtils;
import yem.wm.conmmon.utils.Util;

public class BaseorgtplEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = this.getControl("tbmain");
        toolbar.addItemClickListener(this);
        toolbar.addClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the yem_baritemap key does anything; every other toolbar item falls through the
        // switch.
        switch (itemKey) {
            case "yem_baritemap":
                syncCaData();
                break;
        }
    }

    /**
     * The entity type string is used three ways: as the lookup key for the endpoint path, as the
     * key passed to CommonUtils.getcaParameter, and as the operation target in saveRates. If it matches
     * no key in the map, url is null and neither branch runs.
     */
    private void syncCaData() {
        String value = getModel().getDataEntityType().toString();
        long currentOrgId = YEM.getCurrentOrgId();
        // The parameters depend on both the current organisation and the entity type, and the same
        // map goes to Util.token and to the fetch call.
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
        // A null token result means no request is made and the form is left unchanged.
        Map<String, String> tokenUrl = Util.token(caParameter);
        JSONArray res = null;
        if (tokenUrl != null) {
            // Eleven of the twelve mapped types take the single-record path; yem_ca_centralrate is
            // the one left out and handled below.
            if ("yem_ca_unitcode".equals(value) || "yem_ca_typeshipping".equals(value) || "yem_ca_transacmethod".equals(value) ||
                    "yem_ca_regulaappro".equals(value) || "yem_ca_naturelevyexemp".equals(value) ||
                    "yem_ca_port".equals(value) || "yem_ca_domesticports".equals(value) || "yem_ca_domesticregion".equals(value) ||
                    "yem_ca_cusareacode".equals(value) || "yem_ca_currencycode".equals(value) || "yem_ca_region".equals(value)) {
                // The form's own yem_getid is passed with the endpoint, token and parameters; the
                // cast requires that field to hold a String.
                JSONObject oneres = Util.utils(url, tokenUrl, caParameter, (String) getModel().getValue("yem_getid"));
                saveRecord(oneres, value);

            } else if ("yem_ca_centralrate".equals(value)) {
                // toString on the stored value produces the text toIsoDate parses, so the two must
                // agree: a layout other than EEE MMM dd HH:mm:ss CST yyyy makes
                // ZonedDateTime.parse throw.
                String yemDate = getModel().getValue("yem_date").toString();
                String s = toIsoDate(yemDate);
                res = Util.RMBunti(url, tokenUrl, caParameter,s);
                saveRates(res, value);
            }

        }

    }

    /**
     * Turns Date.toString style text with a CST zone into an ISO yyyy-MM-dd day. CST is rewritten
     * first because the pattern's 'GMT'xxx part accepts only a literal GMT followed by an offset
     * such as +08:00. Asia/Shanghai also sits at +08:00, so a value at 00:00:00 CST keeps its
     * calendar day instead of slipping to the previous one as a UTC conversion would.
     */
    @NotNull
    private static String toIsoDate(String yemDate) {
        // 替换 CST 为 GMT+08:00
        String modifiedDateTimeStr = yemDate.replace("CST", "GMT+08:00");

        // 定义解析器
        DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("EEE MMM dd HH:mm:ss 'GMT'xxx yyyy", Locale.US);
        ZonedDateTime zdt = ZonedDateTime.parse(modifiedDateTimeStr, inputFormatter);

        // 转换为上海时区并格式化为日期
        LocalDate date = zdt.withZoneSameInstant(ZoneId.of("Asia/Shanghai")).toLocalDate();
        DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
        return date.format(outputFormatter);
    }

    /**
     * Each row needs date as a year, month, day integer array plus currencyCode and exchangeRate;
     * rows for one day with codes usd and eur become one inner map {usd: rate1, eur: rate2}, and a
     * repeated code on that day keeps the later rate.
     */
    private void saveRates(JSONArray res, String value) {
        // 遍历JSON数组
        Map<Date, Map<String, Object>> categoryFieldsMap = new HashMap<>();
        for (Object o : res) {
            JSONObject jo = (JSONObject) o;
            JSONArray dateArray = (JSONArray) jo.get("date");

            // 将JSON数组中的日期数组转换为 LocalDate 对象
            LocalDate localDate = LocalDate.of((Integer) dateArray.get(0), (Integer) dateArray.get(1), (Integer) dateArray.get(2));
            // Midnight in the JVM default zone is the key, so every row sharing year, month and
            // day yields an equal Date and joins one group.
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

        // HashMap gives no day order, and each group writes onto the same form data and saves it,
        // so with several days the form ends up holding whichever group came last.
        for (Date categoryTime : categoryFieldsMap.keySet()) {
            Map<String, Object> currencyRecord = categoryFieldsMap.get(categoryTime);
            // 加载当前单据的数据
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(getModel().getValue("id"),
                    getModel().getDataEntityType().getName());

            for (Object s : currencyRecord.keySet()) {
                // 根据汇率创建或更新字段
                if (dynamicObject.containsProperty("yem_"+ s.toString())) {
                    getModel().setValue("yem_"+ s, currencyRecord.get(s));
                }

            }

            getModel().setValue("yem_date", categoryTime);
            // The rates were set on the form's data above, so that data is what gets saved.
            OperationResult saveResult = OperationServiceHelper.executeOperate("save", value,
                    new DynamicObject[]{getModel().getDataEntity()}, OperateOption.create());
            if (saveResult.isSuccess()) {
                this.getView().showMessage("同步成功！！！");
            } else {
                this.getView().showMessage("保存失败，请联系管理员。");
            }
        }
    }

    /**
     * Copies one fetched object onto the open form. Ports add nation, domestic regions add mark,
     * currencies add cusCode and inspecCode, and country regions add taxRateMark and shipTaxMark;
     * every type then receives code, name, nameEn and an abbreviation.
     */
    private void saveRecord(JSONObject oneres, String value) {
        if ("yem_ca_port".equals(value)) {
            getModel().setValue("yem_commcountryid", oneres.get("nation"));
        } else if ("yem_ca_domesticregion".equals(value)) {
            getModel().setValue("yem_propertymarker", oneres.get("mark"));
        } else if ("yem_ca_currencycode".equals(value)) {
            getModel().setValue("yem_odldeccode", oneres.get("cusCode"));
            getModel().setValue("yem_inspectionno", oneres.get("inspecCode"));
        } else if ("yem_ca_region".equals(value)) {
            getModel().setValue("yem_taxrate", oneres.get("taxRateMark"));
            getModel().setValue("yem_tgeneralmark", oneres.get("shipTaxMark"));
        }

        getModel().setValue("number", oneres.get("code"));
        getModel().setValue("name", oneres.get("name"));
        getModel().setValue("yem_namecn", oneres.get("nameEn"));
        // A missing nameShort falls back to code.
        Object nameShort = oneres.get("nameShort");
        if (nameShort != null) {
            getModel().setValue("yem_abbreviated", nameShort);
        } else {
            getModel().setValue("yem_abbreviated", oneres.get("code"));
        }
        // Organisation, status, enable flag, user ids and the three timestamps get fixed values on
        // each sync, overwriting what the form held.
        getModel().setValue("createorg", Util.getorg("100000"));
        getModel().setValue("useorg", Util.getorg("100000"));
        getModel().setValue("status", "C");
        getModel().setValue("enable", "1");
        getModel().setValue("creator", 1L);
        getModel().setValue("modifier", 1L);
        getModel().setValue("yem_auditor", 1L);
        getModel().setValue("createtime", new Date());
        getModel().setValue("modifytime", new Date());
        getModel().setValue("yem_audittime", new Date());
        // Saving through the view runs the form's own save operation; updateView afterwards
        // redraws the controls with the values set above.
        getView().invokeOperation("save");
        getView().updateView();
        getView().showMessage("数据更新成功！！！");

    }


}
