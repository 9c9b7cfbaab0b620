/*
 * Talks to a remote JSON service over HTTP, with one extra local lookup of an admin organisation.
 * token posts the account and password from a parameter map and returns a status map that holds
 * the access token. The other remote calls take that map, send its token as the Authorization
 * header with a fixed tenant-id of "1", and build their URL from the base address in the same
 * parameter map plus a path. unti and RMBunti collect every page of a list 1000 rows at a time,
 * and utils fetches a single record by id. token must run first so that its map can be passed to
 * the other calls.
 */
package yem.wm.conmmon.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.HttpClientUtils;

public class Util {
    /**
     * The request URL is the base address joined directly to the token path, with no separator
     * added.
     */
    public static Map<String, String> token(Map getcaParameter) {
        try {
            String yemAddress = (String) getcaParameter.get("yem_address");
            String yemToken = (String) getcaParameter.get("yem_token");
            String yemAccount = (String) getcaParameter.get("yem_account");
            String yemPassword = (String) getcaParameter.get("yem_password");
            String requestUrl = yemAddress + yemToken;

            Map<String, String> headers = new HashMap<>();
            headers.put("tenant-id", "1");
            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put("username", yemAccount);
            requestBody.put("password", yemPassword);
            Map<String, String> resStatus = new HashMap<>();

            String res = HttpClientUtils.postAppJson(requestUrl, headers, requestBody, 3000, 3000);
            // Status starts as error and is changed to success only when an access token is found.
            resStatus.put("status", "error");
            //code 0表示成功
            JSONObject jsonObject = JSONObject.parseObject(res);
            int code = jsonObject.getIntValue("code");
            if (code != 0) {
                // A nonzero code returns null, not a status map, so callers must check for null
                // before using the result.
                return null;

            } else {
                JSONObject data = jsonObject.getJSONObject("data");
                String token = data.getString("accessToken");
                if (token != null) {
                    resStatus.put("status", "success");
                    resStatus.put("token", token);
                } else {
                    resStatus.put("status", "error");
                    // A zero code with no accessToken gives status error and an explanatory
                    // message, and no token entry.
                    resStatus.put("msg", "获取token接口返回数据解析异常，未获取到accessToken");
                }
                return resStatus;
            }
        } catch (IOException e) {
            // A failed post surfaces as an unchecked exception that wraps the IOException.
            throw new RuntimeException(e);
        }

    }


    /**
     * Fetches every page of a list. An empty token map means no request is sent and an empty array
     * is returned.
     */
    public static JSONArray unti(String url, Map<String, String> token, Map getcaParameter) {
        JSONArray JSONArrays = new JSONArray();
        String yemAddress = (String) getcaParameter.get("yem_address");
        if (!token.isEmpty()) {
            //循环获取所有数据
            int x = 1;
            String requestUrl = yemAddress + url;
            // The loop bound x grows by one after each page while pages remain; with total 2500
            // there are 3 pages, and pages 1, 2 and 3 are each requested once before i reaches x.
            for (int i = 0; i < x; i++) {
                Map<String, String> headers = new HashMap<>();
                headers.put("tenant-id", "1");
                headers.put("Authorization", token.get("token"));
                Map<String, Object> requestBody = new HashMap<>();

                // The page number sent is x, which starts at 1, not the loop index i.
                requestBody.put("pageNo", x);
                requestBody.put("pageSize", "1000");
                String res = HttpClientUtils.get(requestUrl, headers, requestBody, 3000, 3000);
                JSONObject jsonObject = JSONObject.parseObject(res);
                JSONObject data = (JSONObject) jsonObject.get("data");
                JSONArrays.addAll((JSONArray) data.get("list"));
                Integer total = (Integer) data.get("total");
                // The page count is total divided by 1000, rounded up: 2500 gives 3 and 1000 gives
                // 1; a total of 0 gives 0, so only the first request is made.
                int totals = new BigDecimal(total).divide(new BigDecimal(1000), 0, RoundingMode.UP).intValue();
                if (x < totals) {
                    x++;
                }
            }
        }
        return JSONArrays;
    }

    /**
     * Returns the data object from a GET that sends the id as a parameter, or null when the token
     * map is empty.
     */
    public static JSONObject utils(String url, Map<String, String> token, Map getcaParameter, String id) {
        String yemAddress = (String) getcaParameter.get("yem_address");
        JSONObject data = null;
        if (!token.isEmpty()) {
            String requestUrl = yemAddress + url;
            Map<String, String> headers = new HashMap<>();
            headers.put("tenant-id", "1");
            headers.put("Authorization", token.get("token"));
            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put("id", id);

            String res = HttpClientUtils.get(requestUrl, headers, requestBody, 3000, 3000);
            JSONObject jsonObject = JSONObject.parseObject(res);
            data = (JSONObject) jsonObject.get("data");
        }
        return data;
    }

    /**
     * Works like unti, except that the same date parameter is sent with every page request.
     */
    public static JSONArray RMBunti(String url, Map<String, String> token, Map getcaParameter, String date) {
        JSONArray JSONArrays = new JSONArray();
        String yemAddress = (String) getcaParameter.get("yem_address");
        if (!token.isEmpty()) {
            //循环获取所有数据
            int x = 1;
            String requestUrl = yemAddress + url;
            for (int i = 0; i < x; i++) {
                Map<String, String> headers = new HashMap<>();
                headers.put("tenant-id", "1");
                headers.put("Authorization", token.get("token"));
                Map<String, Object> requestBody = new HashMap<>();

                requestBody.put("pageNo", x);
                requestBody.put("date", date);
                requestBody.put("pageSize", "1000");
                String res = HttpClientUtils.get(requestUrl, headers, requestBody, 3000, 3000);
                JSONObject jsonObject = JSONObject.parseObject(res);
                JSONObject data = (JSONObject) jsonObject.get("data");
                JSONArrays.addAll((JSONArray) data.get("list"));
                Integer total = (Integer) data.get("total");
                int totals = new BigDecimal(total).divide(new BigDecimal(1000), 0, RoundingMode.UP).intValue();
                if (x < totals) {
                    x++;
                }
            }
        }
        return JSONArrays;
    }

    /**
     * Returns the bos_adminorg record with this id, or null when loadSingle returns none.
     */
    public static DynamicObject getorg(String id){
        DynamicObject org = null;
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "bos_adminorg");
        if (dynamicObject != null){
            org=dynamicObject;
        }
        return org;
    }

}
