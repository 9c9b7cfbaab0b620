/*
 * Pulls today's middle exchange rate against CNY from an HTTP rate service for each enabled
 * currency other than CNY, and stores it. execute first logs in through backGetToken. It then
 * calls getMidRs once per currency with that token. For each usable reply it saves one
 * yem_com_hisrate record and one bd_exrate_tree record, both carrying the same rate, its inverse
 * and the effective date. The base URL comes from the yem.rateservice.url system property, with a
 * built-in default, and both requests send the same tenant-id header.
 */
package yem.base.common.module.rate.task;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 通用外币汇率抓取与入库
 */
public class RateTaskPlugin extends AbstractTask {

    /**
     * 获取中台接口 Token
     */
    private String backGetToken() {
        // Logs in with a JSON body of username and password and returns data.accessToken from the
        // reply. It returns null when the reply has no body or no data key, and turns an
        // IOException into a RuntimeException.
        String url = System.getProperty("yem.rateservice.url", "https://mid.rateservice.example") + "/admin-api/system/auth/login";
        JSONObject json = new JSONObject();
        json.put("username", "YOUR_USERNAME");
        json.put("password", "YOUR_PASSWORD");

        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPost httpPost = new HttpPost(url);
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setHeader("tenant-id", "1");

            StringEntity reqStr = new StringEntity(json.toJSONString(), "UTF-8");
            httpPost.setEntity(reqStr);

            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    String jsonString = EntityUtils.toString(entity, "UTF-8");
                    JSONObject result = JSON.parseObject(jsonString);
                    if (result.containsKey("data")) {
                        JSONObject data = result.getJSONObject("data");
                        return data.getString("accessToken");
                    }
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("获取 token 失败: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * 请求特定币种的中间价数据
     *
     * @return 后台响应的 JSONObject
     */
    private JSONObject getMidRs(String token, String currency) {
        // Asks for the rate from the given currency to CNY dated today on this server's clock. The
        // whole parsed reply is returned, not just its data part, and null comes back only when
        // the reply has no body.
        String url = System.getProperty("yem.rateservice.url", "https://mid.rateservice.example") + "/admin-api/ca/realtime-exrate/query";
        JSONObject json = new JSONObject();
        json.put("fromCd", currency);
        json.put("toCd", "CNY");
        LocalDate today = LocalDate.now();
        json.put("exrateDate", today);

        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPost httpPost = new HttpPost(url);
            httpPost.setHeader("tenant-id", "1");
            httpPost.setHeader("Content-Type", "application/json");
            // The token is sent as the Authorization value exactly as backGetToken returned it,
            // with nothing prepended.
            httpPost.setHeader("Authorization", token);

            StringEntity reqStr = new StringEntity(json.toJSONString(), "UTF-8");
            httpPost.setEntity(reqStr);

            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    String jsonString = EntityUtils.toString(entity, "UTF-8");
                    return JSON.parseObject(jsonString);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("获取 中间价 失败: " + e.getMessage(), e);
        }
        return null;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // One token is fetched per run and reused for every currency request.
        String token = backGetToken();

        // Targets are the currencies other than CNY whose enable field matches 1. CNY itself and
        // the ERT-01 exchange rate table are loaded once and shared by every record written below.
        DynamicObject[] currencies = BusinessDataServiceHelper.load("bd_currency", "number", new QFilter[]{new QFilter("number", "!=", "CNY"), new QFilter("enable", "like", "1")});
        DynamicObject RMB = BusinessDataServiceHelper.loadSingle("bd_currency", "number", new QFilter[]{new QFilter("number", "=", "CNY")});
        DynamicObject rateTable = BusinessDataServiceHelper.loadSingle("bd_exratetable", "number", new QFilter[]{new QFilter("number", "=", "ERT-01")});

        for (DynamicObject currency : currencies) {
            String curNum = currency.getString("number");
            JSONObject midRs = getMidRs(token, curNum);

            // A currency whose request returned no body is skipped, and so is one whose reply
            // lacks a data object; in both cases nothing is saved for it.
            if (null == midRs) continue;

            JSONObject data = midRs.getJSONObject("data");

            // ===== 写入自定义对象 yem_com_hisrate =====
            DynamicObject histRate = BusinessDataServiceHelper.newDynamicObject("yem_com_hisrate");
            histRate.set("yem_org", currency);
            histRate.set("yem_tar", RMB);
            if (null == data) continue;

            // 间接汇率保留10位小数
            Double exchangeRate = data.getDouble("exchangeRate");
            // The indirect rate is 1 divided by the direct rate, rounded half-up to 10 decimals;
            // for example 7.1 gives 0.14084507042..., which rounds to 0.1408450704.
            Double indirect = BigDecimal.ONE.divide(BigDecimal.valueOf(exchangeRate), 10, RoundingMode.HALF_UP).doubleValue();

            histRate.set("yem_excval", exchangeRate);
            histRate.set("yem_indirectexrate", indirect);

            histRate.set("yem_precision", "4");  // 精度需要返回4位的
            histRate.set("yem_effectdate", data.getDate("exrateDate"));
            // The current user is reloaded from bos_user on every iteration and set as creator.
            histRate.set("creator", BusinessDataServiceHelper.loadSingle(requestContext.getCurrUserId(), "bos_user"));
            histRate.set("status", "C");
            histRate.set("enable", "1");
            // Each record is saved in its own call, so the history record is already stored when
            // the bd_exrate_tree save runs, and a failure there does not undo it.
            SaveServiceHelper.save(new DynamicObject[]{histRate});

            // ===== 写入系统标准对象 bd_exrate_tree =====
            DynamicObject rate = BusinessDataServiceHelper.newDynamicObject("bd_exrate_tree");
            rate.set("orgcur", currency);
            rate.set("cur", RMB);
            rate.set("excval", exchangeRate);
            rate.set("indirectexrate", indirect);
            rate.set("precision", "4");
            rate.set("effectdate", data.getDate("exrateDate"));
            rate.set("status", "C");
            rate.set("enable", "1");
            // Links the standard rate entry to the ERT-01 table loaded before the loop.
            rate.set("exctable", rateTable);
            SaveServiceHelper.save(new DynamicObject[]{rate});
        }
    }
}
