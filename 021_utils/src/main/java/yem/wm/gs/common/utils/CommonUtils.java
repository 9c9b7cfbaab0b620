/*
 * Calls a remote booking and shipping data service and stores what it returns as platform business
 * records. Each get* method first looks for "accessToken" in the "yem_gs" app cache and calls
 * getToken() only when it is missing; getToken() logs in and writes the new token back under that
 * same key. The method then POSTs a fixed JSON body with a "tenant-id" header and checks that the
 * reply's "code" is "0". It converts the payload with JsonToDataUtils.jsonToData and, on success,
 * also saves the whole reply as a "yem_gs_middlelayerdata" record. Results come back as readable
 * message strings, and exceptions raised in the request step are turned into text instead of being
 * thrown. The class also has helpers for the current user and for empty-value checks.
 */
package yem.wm.gs.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.HttpHelper;
import yem.base.common.utils.YEM;

public class CommonUtils {
    /**
     * Carrier code sent as "carriercd" in the two tracking requests.
     */
    public static final String COSCO = "COSCO";

    //获取当前登录用户id
    public static Long getCurrentUserId() {
        // Reads only the id from the current thread's request context; unlike getCurrentUser, it
        // loads no user record.
        return RequestContext.get().getCurrUserId();
    }

    //获取Token
    public static String getToken() {
        // Stays empty when the reply is null, the code is not "0" or anything throws, so callers
        // get "" rather than null.
        String Token = "";
        DynamicObject middlelayerdata = null;
        try {
            /*构建请求体*/
            JSONObject JObject = new JSONObject();
            JObject.put("username", "admin");
            JObject.put("password", "YOUR_PASSWORD");
            String param = JObject.toString();
            //构建请求头
            Map<String, String> map = new HashMap<>();
            // Every request in this class sends tenant "1" in this header.
            map.put("tenant-id", "1");
            //发送请求
            String TokenStr = HttpHelper.httpPost(APIAddressUtils.Getlogin, map, param);
            if (TokenStr != null) {
                JSONObject jsondata = JSONObject.parseObject(TokenStr);
                //返回响应编码
                String code = jsondata.getString("code");
                // If the reply has no "code", this throws NullPointerException; the catch below
                // swallows it and Token remains "".
                if (code.equals("0")) {
                    JSONObject Data = JSONObject.parseObject(jsondata.getString("data"));
                    Token = Data.getString("accessToken");
                    // Caching the token under "accessToken" in "yem_gs" lets the get* methods
                    // reuse it without logging in again.
                    IAppCache appCache = AppCache.get("yem_gs");
                    appCache.put("accessToken", Token);
                }
                // The login reply is saved as a middle-layer record even when its code is not "0".
                middlelayerdata = JsonToDataUtils.jsonToData("yem_gs_middlelayerdata", jsondata, null);
            }
        } catch (Exception e) {
            // Failures are only printed, and whatever Token held is returned.
            e.printStackTrace();
        }
        return Token;
    }

    //调用海外集装箱订舱接口
    public static String getPortdatabooking() {
        IAppCache appCache = AppCache.get("yem_gs");
        String value = appCache.get("accessToken", String.class);
        String accessToken = null;
        String message = null;
        DynamicObject middlelayerdata = null;
        // A cached token is used first; a login happens only when the cache holds nothing.
        if (value != null) {
            accessToken = value;
        } else {
            accessToken = getToken();
        }
        try {
            JSONObject JObject = new JSONObject();
            JObject.put("localkeyid", "123");
            JObject.put("referenceno", "COAU8036422250");
            JObject.put("portcd", "CNSHA");
            JObject.put("ieid", "I");
            String param = JObject.toString();
            /*构建请求头*/
            Map<String, String> map = new HashMap<>();
            map.put("tenant-id", "1");
            //发送请求
            String Portdatabooking = HttpHelper.httpPost(APIAddressUtils.Portdatabooking, map, param);
            /*处理返回结果*/
            JSONObject body = JSON.parseObject(Portdatabooking);
            String code = body.getString("code");
            // Only code "0" replies are handled here; any other code leaves message null, so the
            // method returns null.
            if ("0".equals(code)) {
                JSONObject Data = JSONObject.parseObject(body.getString("data"));
                // A "status" of "1" inside data triggers one fresh login and exactly one resend of
                // the same request; body, Data and code then describe the second reply.
                if (Data.containsKey("status") && Data.getString("status").equals("1")) {
                    accessToken = getToken();
                    Portdatabooking = HttpHelper.httpPost(APIAddressUtils.Portdatabooking, map, param);
                    body = JSON.parseObject(Portdatabooking);
                    Data = JSONObject.parseObject(body.getString("data"));
                    code = body.getString("code");
                }
                // Success needs code "0" and no "status" key at all. For example, if the resend's
                // data still carries a status, the raw reply text becomes the message.
                if ("0".equals(code) && !Data.containsKey("status")) {
                    //获取订舱数据信息并插入
                    DynamicObject portdatabooking = JsonToDataUtils.jsonToData("yem_gs_portdatabooking", Data, null);
                    if (portdatabooking == null) {
                        message = "插入数据失败";
                    } else {
                        message = "插入数据成功，单据编号为:" + portdatabooking.getString("billno");
                    }
                } else {
                    message = Portdatabooking;
                }
                //插入中间数据表数据
                middlelayerdata = JsonToDataUtils.jsonToData("yem_gs_middlelayerdata", body, null);
            }
        } catch (Exception exception) {
            // Network, parse and null-field errors all end up as message text instead of
            // propagating.
            message = YEM.exceptionToStr(exception);
        }
        return message;
    }


    //调用海外集装箱订舱下载接口
    public static String getPortdata() {
        IAppCache appCache = AppCache.get("yem_gs");
        String value = appCache.get("accessToken", String.class);
        String accessToken = null;
        String message = null;
        DynamicObject middlelayerdata = null;
        if (value != null) {
            accessToken = value;
        } else {
            accessToken = getToken();
        }
        try {
            /*构建请求体*/
            JSONObject JObject = new JSONObject();
            JObject.put("referenceno", "COAU8036422250");
            JObject.put("portcd", "CNSHA");
            String param = JObject.toString();
            /*构建请求头*/
            Map<String, String> map = new HashMap<>();
            map.put("tenant-id", "1");
            //发送请求
            String Portdatabookingdownload = HttpHelper.httpPost(APIAddressUtils.Portdatabookingdownload, map, param);
            /*处理返回结果*/
            JSONObject body = JSON.parseObject(Portdatabookingdownload);
            String code = body.getString("code");
            if ("0".equals(code)) {
                JSONObject Data = JSONObject.parseObject(body.getString("data"));
                // The Integer is unboxed, so a missing "status" throws and the catch reports it.
                // Any nonzero status returns the service's message and saves nothing, not even the
                // middle-layer record.
                int status = Data.getInteger("status");
                if (status != 0) {
                    return message = Data.getString("message");
                }
                //获取订舱数据信息并插入
                DynamicObject portdata = JsonToDataUtils.jsonToData("yem_gs_portdata", Data, null);
                if (portdata == null) {
                    message = "插入数据失败";
                } else {
                    message = "插入或更新数据成功，单据编号为:" + portdata.getString("billno");
                }
                //插入中间数据表数据
                middlelayerdata = JsonToDataUtils.jsonToData("yem_gs_middlelayerdata", body, null);
            } else {
                // A reply whose code is not "0" is returned as raw text.
                message = Portdatabookingdownload;
            }
        } catch (Exception exception) {
            message = YEM.exceptionToStr(exception);
        }
        return message;
    }


    //调用船司船期动态接口
    public static String getShiptracking() {
        IAppCache appCache = AppCache.get("yem_gs");
        String value = appCache.get("accessToken", String.class);
        String accessToken = null;
        String message = null;
        DynamicObject middlelayerdata = null;
        if (value != null) {
            accessToken = value;
        } else {
            accessToken = getToken();
        }
        try {
            /*构建请求体*/
            JSONObject JObject = new JSONObject();
            JObject.put("localkeyid", "123");
            JObject.put("carriercd", COSCO);
            JObject.put("referenceno", "6135761320");
            JObject.put("ctnrno", "CSNU1552621");
            JObject.put("pol", "CNNGB");
            JObject.put("dtp", "CNNGB");
            // This endpoint takes a JSON array of queries, so the single query is wrapped in one.
            JSONArray jsonArray = new JSONArray();
            jsonArray.add(JObject);
            String param = jsonArray.toString();
            /*构建请求头*/
            Map<String, String> map = new HashMap<>();
            map.put("tenant-id", "1");
            //发送请求
            String result = HttpHelper.httpPost(APIAddressUtils.Pookingsv2, map, param);
            /*处理返回结果*/
            JSONObject body = JSON.parseObject(result);
            String code = body.getString("code");
            if ("0".equals(code)) {
                JSONObject Data = body.getJSONObject("data");
                JSONArray jsonResult = Data.getJSONArray("result");
                // Counts rows whose save returned a non-null record.
                int sum = 0;
                for (Object object : jsonResult) {
                    JSONObject rowJsonObj = (JSONObject) object;
                    boolean success = rowJsonObj.getBoolean("success");
                    if (success) {
                        DynamicObject shiptracking = JsonToDataUtils.jsonToData("yem_gs_shiptracking", rowJsonObj, null);
                        if (shiptracking != null) sum++;
                    } else {
                        // The first row with success false ends the loop and returns its message.
                        // Rows saved before it stay saved, and neither the summary nor the
                        // middle-layer record is written. A missing "success" throws when unboxed
                        // and is caught below.
                        return message = rowJsonObj.getString("message");
                    }
                }
                // Example: three rows, of which two saves return a record, give a summary of 3
                // total, 2 inserted, 1 failed.
                message = "共" + jsonResult.size() + "条数据,成功插入" + sum + "条数据,失败" + (jsonResult.size() - sum) + "条！";
                //插入中间数据表数据
                middlelayerdata = JsonToDataUtils.jsonToData("yem_gs_middlelayerdata", body, null);
            } else {
                message = result;
            }
        } catch (Exception exception) {
            message = YEM.exceptionToStr(exception);
        }
        return message;
    }


    //调用国内船司船期查询接口
    public static String getShipdownload() {
        IAppCache appCache = AppCache.get("yem_gs");
        String value = appCache.get("accessToken", String.class);
        String accessToken = null;
        String message = null;
        DynamicObject middlelayerdata = null;
        if (value != null) {
            accessToken = value;
        } else {
            accessToken = getToken();
        }
        try {
            //构建请求体
            JSONObject JObject = new JSONObject();
            JObject.put("keyid", "123");
            JObject.put("carriercd", COSCO);
            JObject.put("referenceno", "6135761320");
            JObject.put("ctnrno", "CSNU1552621");
            JObject.put("pol", "CNNGB");
            JObject.put("dtp", "CNNGB");
            // This endpoint also expects an array holding the single query.
            JSONArray jsonArr = new JSONArray();
            jsonArr.add(JObject);
            String param = jsonArr.toString();
            /*构建请求头*/
            Map<String, String> map = new HashMap<>();
            map.put("tenant-id", "1");
            //发送请求
            String result = HttpHelper.httpPost(APIAddressUtils.Bookingv3liner, map, param);
            // On a null reply, result.length() throws NullPointerException, and the catch turns
            // that into the message.
            int length = result.length();
            /*处理返回结果*/
            JSONObject body = JSON.parseObject(result);
            String code = body.getString("code");
            if ("0".equals(code)) {
                JSONArray data = body.getJSONArray("data");
                // An empty data array returns a hint to check the request parameters.
                if (data.size() == 0) return message = "返回数据为空，请检查请求参数是否正确";
                // Only the first element is read; any later elements are ignored.
                JSONObject Data = data.getJSONObject(0);
                if (Data.getBoolean("success")) {
                    // The nested "objlinertracking" object, not the whole element, becomes the
                    // "yem_gs_shipdownload" record.
                    JSONObject data1 = Data.getJSONObject("objlinertracking");
                    //获取船期数据信息并插入
                    DynamicObject shipdownload = JsonToDataUtils.jsonToData("yem_gs_shipdownload", data1, null);
                    if (shipdownload == null) {
                        message = "插入数据失败";
                    } else {
                        message = "插入或更新数据成功，单据编号为:" + shipdownload.getString("billno");
                    }
                    //插入中间数据表数据
                    middlelayerdata = JsonToDataUtils.jsonToData("yem_gs_middlelayerdata", body, null);
                } else {
                    return message = "调用失败，请检查请求参数是否正确";
                }
            } else {
                message = result;
            }
        } catch (Exception exception) {
            message = YEM.exceptionToStr(exception);
        }
        return message;
    }

    //调用船舶查询接口
    public static String getQueryShip() {
        IAppCache appCache = AppCache.get("yem_gs");
        String value = appCache.get("accessToken", String.class);
        String accessToken = null;
        String message = null;
        DynamicObject middlelayerdata = null;
        if (value != null) {
            accessToken = value;
        } else {
            accessToken = getToken();
        }
        //构建请求体
        JSONObject JObject = new JSONObject();
        JObject.put("keyword", "LUCKY");
        String param = JObject.toString();
        /*构建请求头*/
        Map<String, String> map = new HashMap<>();
        map.put("tenant-id", "1");
        try {
            String jsonResult = HttpHelper.httpPost(APIAddressUtils.Queryship, map, param);
            JSONObject body = JSON.parseObject(jsonResult);
            // Here code is read as a number and compared with 0; a missing code throws on unboxing
            // and the catch reports it.
            int code = body.getInteger("code");
            if (code != 0) return message = jsonResult;
            JSONObject data = body.getJSONObject("data");
            Boolean aBoolean = data.getBoolean("success");
            // The inner object needs both a "data" key and success true; otherwise the service's
            // message is returned. When "data" exists but "success" is absent, unboxing aBoolean
            // throws and is caught.
            if (!data.containsKey("data") || !aBoolean)
                return message = data.getString("message");
            JSONArray dataJSONArray = data.getJSONArray("data");
            //定义集合，用于存放解析出来的数据
            List<DynamicObject> list = new ArrayList<>();
            int size = dataJSONArray.size();
            // succeedSum starts at the total and drops once per failed save, so after the loop it
            // equals list.size().
            int succeedSum = size;
            for (Object object : dataJSONArray) {
                JSONObject Data = (JSONObject) object;
                DynamicObject queryship = JsonToDataUtils.jsonToData("yem_gs_queryship", Data, null);
                if (queryship == null) {
                    --succeedSum;
                } else {
                    list.add(queryship);
                }
            }
            // Example: four items with one failed save give succeedSum 3, so the message reports 4
            // total, 3 inserted, 1 failed, plus the billno of the first saved record. If every
            // save fails, the empty-data message is returned and no middle-layer record is
            // written.
            if (list.size() > 0) {
                DynamicObject dynamicObject = list.get(0);
                message = "共" + size + "条数据，成功插入" + succeedSum + "条，失败" + (size - succeedSum) + "条！第一条数据的单据编号为:" + dynamicObject.getString("billno");
                //插入中间数据表数据
                middlelayerdata = JsonToDataUtils.jsonToData("yem_gs_middlelayerdata", body, null);
            } else {
                return message = "返回的数据为空，请检查参数是否正确";
            }
        } catch (Exception e) {
            // The error is printed to stdout as well as returned.
            System.out.println(e.getMessage());
            return message = YEM.exceptionToStr(e);
        }
        return message;
    }

    //获取靠泊记录（靠离泊）
    public static String getPortofcall() {
        IAppCache appCache = AppCache.get("yem_gs");
        String value = appCache.get("accessToken", String.class);
        String accessToken = null;
        String message = null;
        DynamicObject middlelayerdata = null;
        if (value != null) {
            accessToken = value;
        } else {
            accessToken = getToken();
        }
        try {
            //构建请求体
            JSONObject requestJson = new JSONObject();
            // A fixed MMSI and time window; both dates use the "yyyy-MM-dd HH:mm:ss" layout.
            requestJson.put("mmsi", "477836900");
            requestJson.put("begin", "2023-10-01 00:00:00");
            requestJson.put("end", "2023-11-30 00:00:00");
            String param = requestJson.toString();
            /*构建请求头*/
            Map<String, String> map = new HashMap<>();
            map.put("tenant-id", "1");
            //发送请求
            String strReult = HttpHelper.httpPost(APIAddressUtils.Portofcall, map, param);
            JSONObject jsonReult = JSON.parseObject(strReult);
            String code = jsonReult.getString("code");
            // A non-"0" code returns the raw reply text.
            if (!"0".equals(code)) return message = strReult;
            //解析返回的数据
            JSONObject dataOne = jsonReult.getJSONObject("data");
            if (!dataOne.containsKey("data") || !dataOne.getBoolean("success"))
                return message = dataOne.getString("message");
            // Unlike the other calls, this one passes the request JSON as the third argument,
            // together with the inner data object.
            DynamicObject shipdocking = JsonToDataUtils.jsonToData("yem_gs_shipdocking", dataOne, requestJson);
            // The middle-layer record is written only when the docking record was saved.
            if (shipdocking != null) {
                message = "插入数据成功，单据编号为:" + shipdocking.getString("billno");
                //插入中间数据表数据
                middlelayerdata = JsonToDataUtils.jsonToData("yem_gs_middlelayerdata", jsonReult, null);
            } else {
                return message = "插入数据失败";
            }
        } catch (Exception exception) {
            return message = YEM.exceptionToStr(exception);
        }
        return message;
    }

    //获取当前登录用户
    public static DynamicObject getCurrentUser() {
        // The id is unboxed to a primitive long and used to load "bos_user" through the platform's
        // cached single-record load.
        long currentUserId = RequestContext.get().getCurrUserId();
        return BusinessDataServiceHelper.loadSingleFromCache(currentUserId, "bos_user");
    }

    /**
     * Returns true for null and for an empty String, StringBuffer, List, other Collection, object
     * array or Map. Anything else counts as non-empty: isNull(" ") is false, and isNull(new
     * int[0]) is false because int[] is not an Object[].
     */
    public static boolean isNull(Object o) {
        if (o == null
                || (o instanceof String && ((String) o).length() == 0)
                || (o instanceof StringBuffer && ((StringBuffer) o).length() == 0)
                || (o instanceof List && ((List) o).size() == 0)
                || (o instanceof Collection && ((Collection) o).size() == 0)
                || (o instanceof Object[] && ((Object[]) o).length == 0)
                || (o instanceof Map && ((Map) o).size() == 0)
        ) {
            return true;
        }
        return false;
    }
}
