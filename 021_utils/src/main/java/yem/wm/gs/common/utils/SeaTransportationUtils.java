/*
 * Wraps a group of shipping-data HTTP services. Each public method takes an access token from the
 * yem_gs app cache, or fetches one when the cache has none, and checks its inputs. It then posts a
 * JSON request and logs both the raw request and the response through NewMiddlelayerdata before
 * parsing anything. When a reply has code "0", JsonToDataUtils.jsonToData turns it into a saved
 * business record, and the method returns a Chinese status string that carries the new bill
 * number. Exceptions raised while building, sending or parsing are caught and their message is
 * returned, so callers can tell the outcome only from the returned text.
 */
package yem.wm.gs.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import yem.base.common.utils.HttpHelper;

/**
 * A stateless holder of static helpers with no fields. The methods share only the cached token
 * entry and the yem_gs_middlelayerdata log record type.
 */
public class SeaTransportationUtils {

    /**
     * 船舶历史挂港
     */
    public static String getPortofcall(Date poldate, Date dtpdate, String mmsi) {

        //从内存中获取Token
        IAppCache appCache = AppCache.get("yem_gs");
        // The token is looked up under the key accessToken in the yem_gs cache, and
        // CommonUtils.getToken() is called only when that entry is null. This lookup runs outside
        // the try block, so anything it throws reaches the caller.
        String value1 = appCache.get("accessToken", String.class);
        String access_token = null;
        if (value1 != null) {
            access_token = value1;
        } else {
            access_token = CommonUtils.getToken();
        }
        // Both dates must be set and mmsi must be non-empty. mmsi is dereferenced here, so it must
        // not be null. If the check fails, the fixed validation message is returned and no request
        // is sent.
        if (poldate != null && dtpdate != null && !mmsi.isEmpty()) {
            // A new formatter is created on each call, and both dates are sent as yyyy-MM-dd
            // HH:mm:ss strings.
            SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String poldateStr = sdf.format(poldate);
            String dtpdateStr = sdf.format(dtpdate);

            try {
                JSONObject requestJson = new JSONObject();
                // The MMSI is trimmed only in the request body. The same requestJson object is
                // later passed to jsonToData as its third argument.
                requestJson.put("mmsi", mmsi.trim());
                requestJson.put("begin", poldateStr);
                requestJson.put("end", dtpdateStr);
                String param = requestJson.toString();
                Map<String, String> map = new HashMap<String, String>();
                // Every request in this class carries the same tenant-id header value, "1".
                map.put("tenant-id", "1");
                String strReult = HttpHelper.httpPost(APIAddressUtils.Portofcall, map, param);
                // 中间层数据
                NewMiddlelayerdata(strReult, "船舶历史挂港", param);
                JSONObject jsonReult = JSON.parseObject(strReult);
                String code = jsonReult.getString("code");
                // Any code other than "0" returns the raw response text unchanged.
                if (!"0".equals(code)) {
                    return strReult;
                } else {
                    JSONObject dataOne = jsonReult.getJSONObject("data");
                    // The outer data object must itself contain a data key. Without it, the
                    // service's message is returned and nothing is stored.
                    if (!dataOne.containsKey("data")) {
                        return dataOne.getString("message");
                    } else {
                        if (dataOne.getBoolean("success")) {
                            // A yem_gs_shipdocking record is built only when the inner success
                            // flag is true. A null result is reported as an insert failure.
                            DynamicObject shipdocking = JsonToDataUtils.jsonToData("yem_gs_shipdocking",dataOne,requestJson);
                            if (shipdocking == null) {
                                return "插入数据失败";
                            }
                            return "插入数据成功，单据编号为:" + shipdocking.getString("billno");
                        } else {
                            return dataOne.getString("message");
                        }
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                return exception.getMessage();
            }
        } else {
            return "启运时间,到港时间,MMSI号都不得为空";
        }
    }

    /**
     * 港区数据订阅
     */

    public static String getPortdatabooking(Object pkValue, String referenceno, String ieid, DynamicObject portcd) {
        //从内存中获取Token
        IAppCache appCache = AppCache.get("yem_gs");
        String value1 = appCache.get("accessToken", String.class);
        String access_token = null;
        if (value1 != null) {
            access_token = value1;
        } else {
            access_token = CommonUtils.getToken();
        }

        // portcd must be set, and ieid and referenceno must be non-null and non-empty. pkValue is
        // not checked and is sent as localkeyid.
        if (portcd != null && !ieid.isEmpty() && !referenceno.isEmpty()) {
            try {
                JSONObject JObject = new JSONObject();
                JObject.put("localkeyid", pkValue);
                JObject.put("referenceno", referenceno);
                // The port is identified by the number field of the portcd object.
                JObject.put("portcd", portcd.getString("number"));
                JObject.put("ieid", ieid);
                String param = JObject.toString();
                Map<String, String> map = new HashMap<String, String>();
                map.put("tenant-id", "1");
                String Portdatabooking = HttpHelper.httpPost(APIAddressUtils.Portdatabooking, map, param);
                // 中间层数据
                NewMiddlelayerdata(Portdatabooking, "港区数据订阅", param);
                JSONObject body = JSON.parseObject(Portdatabooking);
                String code = body.getString("code");
                if ("0".equals(code)) {
                    JSONObject Data = JSONObject.parseObject(body.getString("data"));
                    // 状态为1时重新请求一次
                    if (Data.containsKey("status") && Data.getString("status").equals("1")) {
                        Portdatabooking = HttpHelper.httpPost(APIAddressUtils.Portdatabooking, map, param);
                        body = JSON.parseObject(Portdatabooking);
                        Data = JSONObject.parseObject(body.getString("data"));
                        code = body.getString("code");
                    }
                    // A record is stored only when the final reply has code "0" and its data has
                    // no status key at all. For example, if the repeated reply still carries
                    // status "1", the raw response text is returned instead.
                    if ("0".equals(code) && !Data.containsKey("status")) {
                        //处理数据 插入一对多单据
                        DynamicObject portdatabooking = JsonToDataUtils.jsonToData("yem_gs_portdatabooking", Data, null);
                        if (portdatabooking == null) {
                            return "插入数据失败";
                        }
                        return "插入数据成功，单据编号为:" + portdatabooking.getString("billno");
                    } else {
                        return Portdatabooking;
                    }
                } else {
                    // For non-zero codes the service's msg is returned, and a generic failure
                    // string is used when msg is absent.
                    if (!body.containsKey("msg")) {
                        return "插入数据失败";
                    }
                    return body.getString("msg");
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                return exception.getMessage();
            }
        } else {
            return "港区提单/订舱号,进出口标识,云当港口都不得为空";
        }


    }

    /**
     * 港区数据订阅下载
     */

    public static String getPortdata(String referenceno, DynamicObject portcd) {
        //从内存中获取Token
        IAppCache appCache = AppCache.get("yem_gs");
        String value1 = appCache.get("accessToken", String.class);
        String access_token = null;
        if (value1 != null) {
            access_token = value1;
        } else {
            access_token = CommonUtils.getToken();
        }

        // Only referenceno is checked before the request is built.
        if (referenceno != null && !referenceno.isEmpty()) {
            try {
                JSONObject JObject = new JSONObject();
                JObject.put("referenceno", referenceno);
                JObject.put("portcd", portcd.getString("number"));
                String param = JObject.toString();
                Map<String, String> map = new HashMap<String, String>();
                map.put("tenant-id", "1");
                String Portdatabookingdownload = HttpHelper.httpPost(APIAddressUtils.Portdatabookingdownload, map, param);
                // 中间层数据
                NewMiddlelayerdata(Portdatabookingdownload, "港区数据订阅下载", param);

                JSONObject body = JSON.parseObject(Portdatabookingdownload);
                String code = body.getString("code");
                if ("0".equals(code)) {
                    JSONObject Data = JSONObject.parseObject(body.getString("data"));

                    // Status 0 means the downloaded data is stored as a yem_gs_portdata record.
                    // Any other status returns the message carried in data.
                    if (Data.getInteger("status") == 0) {
                        //处理数据 插入一对多单据
                        DynamicObject portdata = JsonToDataUtils.jsonToData("yem_gs_portdata", Data, null);
                        if (portdata == null) {
                            return "插入数据失败";
                        }
                        return "插入数据成功，单据编号为:" + portdata.getString("billno");
                    } else {
                        return Data.getString("message");
                    }
                } else {
                    if (!body.containsKey("msg")) {
                        return "插入数据失败";
                    }
                    return body.getString("msg");
                }

            } catch (Exception exception) {
                exception.printStackTrace();
                return exception.getMessage();
            }
        } else {
            return "港区提单/订舱号,进出口标识,云当港口都不得为空";
        }

    }

    /**
     * 海运跟踪订阅
     */

    public static String getShiptracking(Object pkValue, String referenceno, String ctnrno, String carriercd, DynamicObject pol, DynamicObject dtp) {
        //从内存中获取Token
        IAppCache appCache = AppCache.get("yem_gs");
        String value1 = appCache.get("accessToken", String.class);
        String access_token = null;
        String message = null;
        if (value1 != null) {
            access_token = value1;
        } else {
            access_token = CommonUtils.getToken();
        }

        // The check passes when carriercd, pol and dtp are set and at least one of referenceno and
        // ctnrno is non-empty. For example, referenceno "" with a non-empty ctnrno passes, but two
        // empty strings fail. referenceno must be non-null, while ctnrno is examined only when
        // referenceno is empty.
        if (carriercd != null && pol != null && dtp != null && !(referenceno.isEmpty() && ctnrno.isEmpty())) {
            try {
                JSONObject JObject = new JSONObject();
                JObject.put("keyid", pkValue);
                JObject.put("carriercd", carriercd);
                JObject.put("referenceno", referenceno);
                JObject.put("ctnrno", ctnrno);
                // Both ports are sent by their yem_enname field, not by number.
                JObject.put("pol", pol.getString("yem_enname"));
                JObject.put("dtp", dtp.getString("yem_enname"));
                JSONArray jsonArray = new JSONArray();
                // The single subscription is posted as a one-element JSON array.
                jsonArray.add(JObject);
                String param = jsonArray.toString();

                Map<String, String> map = new HashMap<String, String>();
                map.put("tenant-id", "1");
                String result = HttpHelper.httpPost(APIAddressUtils.Pookingsv2, map, param);
                // 中间层数据
                NewMiddlelayerdata(result, "海运跟踪订阅", param);
                JSONObject body = JSON.parseObject(result);

                String code = body.getString("code");
                if ("0".equals(code)) {
                    JSONObject Data = body.getJSONObject("data");
                    JSONArray jsonResult = Data.getJSONArray("result");
                    int sum = 0;
                    ArrayList<DynamicObject> list = new ArrayList<>();
                    // Each row in data.result is converted separately. A row whose conversion
                    // returns null still counts toward the total but not toward sum.
                    for (Object object : jsonResult) {
                        JSONObject rowJsonObj = (JSONObject) object;
                        if (rowJsonObj.getBoolean("success")) {
                            //处理数据 插入一对多单据
                            DynamicObject shiptracking = JsonToDataUtils.jsonToData("yem_gs_shiptracking", rowJsonObj, null);
                            if (shiptracking != null) {
                                sum++;
                                list.add(shiptracking);
                            }
                        } else {
                            // The first row with success false ends the loop and returns only that
                            // row's message. Counts for rows already stored are not reported.
                            return rowJsonObj.getString("message");
                        }
                    }
                    // sum always equals list.size(). For example, 3 rows that are all successful,
                    // one of which converts to null, give "共3条数据,成功插入2条数据,失败1条！" followed by the
                    // first bill number. When nothing was stored, no bill number is added.
                    if (list.isEmpty()) {
                        return "共" + jsonResult.size() + "条数据,成功插入" + sum + "条数据,失败"
                                + (jsonResult.size() - sum) + "条！";
                    }
                    DynamicObject dynamicObject = list.get(0);
                    return "共" + jsonResult.size() + "条数据,成功插入" + sum + "条数据,失败"
                            + (jsonResult.size() - sum) + "条！第一条数据的单据编号为:" + dynamicObject.getString("billno");
                } else {
                    if (!body.containsKey("msg")) {
                        return "插入数据失败";
                    }
                    return body.getString("msg");
                }

            } catch (Exception exception) {
                exception.printStackTrace();
                return exception.getMessage();
            }
        } else {
            return "云当港口(船东代码),启运港,目的港都不得为空,港区提单/订舱号和上传订阅的箱号不得同时为空";
        }

    }

    /**
     * 海运跟踪下载
     */

    public static String getShipdownload(Object pkValue, String referenceno, String ctnrno, String carriercd, DynamicObject pol, DynamicObject dtp) {
        //从内存中获取Token
        IAppCache appCache = AppCache.get("yem_gs");
        String value1 = appCache.get("accessToken", String.class);
        String access_token = null;
        String message = null;
        DynamicObject middlelayerdata = null;
        if (value1 != null) {
            access_token = value1;
        } else {
            access_token = CommonUtils.getToken();
        }

        if (carriercd != null && pol != null && dtp != null && !(referenceno.isEmpty() && ctnrno.isEmpty())) {
            try {
                JSONObject JObject = new JSONObject();
                // The key is sent as localkeyid, and the request goes to the Bookingv3liner
                // address rather than the subscription address.
                JObject.put("localkeyid", pkValue);
                JObject.put("carriercd", carriercd);
                JObject.put("referenceno", referenceno);
                JObject.put("ctnrno", ctnrno);
                JObject.put("pol", pol.getString("yem_enname"));
                JObject.put("dtp", dtp.getString("yem_enname"));
                JSONArray jsonArr = new JSONArray();
                jsonArr.add(JObject);

                String param = jsonArr.toString();
                Map<String, String> map = new HashMap<String, String>();
                map.put("tenant-id", "1");
                String result = HttpHelper.httpPost(APIAddressUtils.Bookingv3liner, map, param);
                // 中间层数据
                NewMiddlelayerdata(result, "海运跟踪下载", param);

                JSONObject body = JSON.parseObject(result);
                String code = body.getString("code");
                if ("0".equals(code)) {
                    // Here data is an array. An empty array returns a hint to check the request
                    // parameters.
                    JSONArray data = body.getJSONArray("data");
                    if (data.size() == 0) {
                        return "返回数据为空，请检查请求参数是否正确";
                    }

                    // Both counters start at the full array size because only the first element is
                    // examined: every path in the loop body returns during the first pass.
                    int sum = data.size();
                    int succeedsum = data.size();
                    ArrayList<DynamicObject> list = new ArrayList<>();
                    // 只处理第一条返回数据
                    for (Object datum : data) {
                        JSONObject Data = (JSONObject) datum;

                        if (Data.getBoolean("success")) {
                            //处理数据 插入一对多单据
                            DynamicObject shipdownload = JsonToDataUtils.jsonToData("yem_gs_shipdownload", Data.getJSONObject("objlinertracking"), null);
                            if (shipdownload != null) {
                                list.add(shipdownload);
                            } else {
                                // Example: with 3 elements where the first converts to null,
                                // succeedsum drops to 2 and the reply reads 共3条数据，成功插入2条，失败1条！. If
                                // the first converts, the reply reports 3 inserted, 0 failed, and
                                // that record's bill number.
                                succeedsum = succeedsum - 1;
                            }
                            if (list.size() > 0) {
                                DynamicObject dynamicObject = list.get(0);
                                return "共" + sum + "条数据，成功插入" + succeedsum
                                        + "条，失败" + (sum - succeedsum) + "条！第一条数据的单据编号为:" + dynamicObject.getString("billno");
                            } else {
                                return "共" + sum + "条数据，成功插入" + succeedsum
                                        + "条，失败" + (sum - succeedsum) + "条！";
                            }
                        } else {
                            // An element with success false returns the top-level msg of the
                            // response, not the element's own message.
                            return body.getString("msg");
                        }
                    }
                } else {
                    if (!body.containsKey("msg")) {
                        return "插入数据失败";
                    } else {
                        return body.getString("msg");
                    }
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                return exception.getMessage();
            }
            return "插入数据失败";
        } else {
            return "云当港口(船东代码),启运港,目的港都不得为空,港区提单/订舱号和上传订阅的箱号不得同时为空";
        }

    }


    /**
     * 中间层数据
     */

    public static void NewMiddlelayerdata(String msg, String type, String data) {
        //中间层数据
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("yem_gs_middlelayerdata");
        // yem_msg holds the service response, yem_type the Chinese operation label, and yem_data
        // the request body that was posted.
        bill.set("yem_msg", msg);
        bill.set("yem_type", type);
        bill.set("yem_data", data);

        // 调用保存操作，保存单据数据
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "yem_gs_middlelayerdata", new DynamicObject[]{bill},
                OperateOption.create());
        // The save result is read but not passed back, so a failed log save does not change what
        // the calling method reports. Every caller invokes this method inside its try block, so an
        // exception thrown here becomes that caller's returned message.
        boolean success = operationResult.isSuccess();
    }


}
