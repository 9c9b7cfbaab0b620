/*
 * Operation plugin that, inside the operation transaction, fetches the full customs code list from
 * a remote service and creates a saved yem_bd_hscode record for each code not yet in the system.
 * GetData makes two calls in order: a login that yields a bearer token, then a GET for all codes
 * that uses that token. SetHsCode walks the returned rows, skips numbers that already exist, fills
 * the new records and resolves unit names against bd_measureunits. Any exception from either step
 * is rethrown as KDBizException carrying the original message.
 */
package yem.wm.customs.bd.hscode;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import yem.base.common.utils.YEM;
import yem.base.common.utils.HttpHelper;

public class HsCodeGetHsCodeopPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // These are the fields loaded for the operation's selected entities; SetHsCode builds its
        // own new objects and does not read them.
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("yem_simplename");
        e.getFieldKeys().add("yem_enname");
        e.getFieldKeys().add("yem_description");
        e.getFieldKeys().add("yem_unit");
        e.getFieldKeys().add("yem_legalfirst");
        e.getFieldKeys().add("yem_unit2");
        e.getFieldKeys().add("yem_legaltwo");
        e.getFieldKeys().add("yem_customs");
        e.getFieldKeys().add("yem_inspector");
        e.getFieldKeys().add("yem_element");
        e.getFieldKeys().add("yem_g_model_required");
        e.getFieldKeys().add("yem_mfnimports");
        e.getFieldKeys().add("yem_im_normal_rate");
        e.getFieldKeys().add("yem_tentative");
        e.getFieldKeys().add("yem_vatrate");
        e.getFieldKeys().add("yem_customer");
        e.getFieldKeys().add("yem_rebaterate");
        e.getFieldKeys().add("yem_tariff");
        e.getFieldKeys().add("yem_ex_temp_rate");
        e.getFieldKeys().add("yem_ex_special_rate");
        e.getFieldKeys().add("yem_generalimport");

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        try {
            JSONArray objects = GetData();
            // No records are written when the service returns an empty list.
            if (objects.size()>0) {
                SetHsCode(objects);
            }
        }
        catch (Exception ex){
            // Checked exceptions from the HTTP calls are turned into a business error that keeps
            // only the message text.
            throw new KDBizException(ex.getMessage());
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
    }



    public JSONArray GetData() throws Exception {
        JSONArray array = new JSONArray();
        // 海关编码服务地址，可由JVM参数 yem.customs.hscode.url 指定
        String host = System.getProperty("yem.customs.hscode.url", "http://203.0.113.10");
        String url = host + "/admin-api/system/auth/login";
        JSONObject object = new JSONObject();
        object.put("username","hscode");
        object.put("password","<PASSWORD>");

        Map<String, String> header = new HashMap<>();
        header.put("tenant-id","1");

        String result = HttpHelper.httpPost(url,header,object.toString());

        // If the body parses to null, both checks are skipped and the method returns the initial
        // empty array without an error.
        JSONObject jsonObject = JSONObject.parseObject(result);

        if (jsonObject != null) {
            // The login counts as successful only when code is the string "0"; the token is then
            // read from data.accessToken.
            if (!jsonObject.getString("code").equals("0")) {
                throw new KDBizException("获取token失败,请联系管理员！");
            }

            String accessToken = jsonObject.getJSONObject("data").getString("accessToken");

            // hscode=all asks for the whole list, so each run downloads every code.
            String hscodeurl = host + "/admin-api/sw/hscode/get?hscode=all";

            Map<String, String> hscodeheader = new HashMap<>();
            hscodeheader.put("Content-Type","application/x-www-form-urlencoded");
            hscodeheader.put("Authorization","Bearer " + accessToken);

            String hsresult = HttpHelper.httpGet(hscodeurl,hscodeheader);

            JSONObject hsJsonObject = JSONObject.parseObject(hsresult);

            if (hsJsonObject != null) {
                if (!hsJsonObject.getString("code").equals("0")) {
                    throw new KDBizException("获取海关编码失败,请联系管理员！");
                }

                // This replaces the empty default array with the service's data array.
                array = hsJsonObject.getJSONArray("data");
            }

        }

        return  array;
    }

    // 只新增系统中尚不存在的海关编码
    public void SetHsCode(JSONArray objects){

        // Each row costs one lookup by number, and each new row adds two unit lookups and one
        // save.
        for (int j = 0; j < objects.size(); j++) {
            JSONObject RowsData = objects.getJSONObject(j);
            String Hscode = RowsData.getString("hscode");
            QFilter filter1 = new QFilter("number", "=", Hscode);
            // Only existence matters here, so the lookup loads just the id.
            DynamicObject date= BusinessDataServiceHelper.loadSingle("yem_bd_hscode", "id",new QFilter[]{filter1});
            if(date==null) {
                DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("yem_bd_hscode");
                // New records are created already in status C and enabled, without a separate
                // submit or audit.
                bill.set("status","C");
                bill.set("enable","1");
                bill.set("number",Hscode);
                bill.set("name",RowsData.getString("cnName"));
                bill.set("yem_enname",RowsData.getString("enName"));
                bill.set("yem_description",RowsData.getString("noteS"));

                String unit =RowsData.getString("unit");
                // The raw unit text is kept in yem_unit, and yem_legalfirst is set only when a
                // measure unit has exactly that name; otherwise it stays empty.
                bill.set("yem_unit",unit);

                QFilter unitfilter = new QFilter("name", "=", unit);
                DynamicObject unitsimpleBill1= BusinessDataServiceHelper.loadSingle("bd_measureunits","id,name,number", new QFilter[]{unitfilter});
                if (unitsimpleBill1 != null) {
                    bill.set("yem_legalfirst",unitsimpleBill1);
                }

                String unit2 =RowsData.getString("unit2");
                // The second unit follows the same rule, setting yem_legaltwo only on an exact
                // name match.
                bill.set("yem_unit2",unit2);

                QFilter unit2filter = new QFilter("name", "=", unit2);
                DynamicObject unit2simpleBill1= BusinessDataServiceHelper.loadSingle("bd_measureunits","id,name,number", new QFilter[]{unit2filter});
                if (unit2simpleBill1 != null) {
                    bill.set("yem_legaltwo",unit2simpleBill1);
                }

                bill.set("yem_customs",RowsData.getString("controlMa"));
                bill.set("yem_inspector",RowsData.getString("ciqMa"));
                bill.set("yem_element",RowsData.getString("gmodel"));
                bill.set("yem_g_model_required",RowsData.getString("gmodelRequired"));
                // The rate fields alternate between getBigDecimal and getString, so each source
                // key has to stay paired with its read style if the target field changes.
                bill.set("yem_mfnimports",RowsData.getBigDecimal("imLowRate"));
                bill.set("yem_im_normal_rate",RowsData.getString("imNormalRate"));
                bill.set("yem_tentative",RowsData.getBigDecimal("imTempRate"));
                bill.set("yem_vatrate",RowsData.getString("imTaxRate"));
                bill.set("yem_customer",RowsData.getBigDecimal("imConsumeRate"));
                bill.set("yem_rebaterate",RowsData.getString("exReturnRate"));
                bill.set("yem_tariff",RowsData.getBigDecimal("exNormalRate"));
                bill.set("yem_ex_temp_rate",RowsData.getString("exTempRate"));
                bill.set("yem_ex_special_rate",RowsData.getBigDecimal("exSpecialRate"));

                // Each record is saved one at a time through the standard save operation rather
                // than written directly.
                OperationResult Operate = OperationServiceHelper.executeOperate("save", bill.getDynamicObjectType().getName(), new DynamicObject[]{bill}, OperateOption.create());
                if (!Operate.isSuccess()) {
                    // The first failed save ends the loop; records saved earlier in the loop are
                    // not undone by this method.
                    throw new KDBizException(YEM.getOpMsg(Operate));
                }
            }
        }
    }
}
