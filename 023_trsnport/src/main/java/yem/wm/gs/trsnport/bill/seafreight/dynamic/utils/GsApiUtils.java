/*
 * Wraps calls to a GS HTTP API, reading the API base URL from system parameters and obtaining an
 * access token in the constructor. A token held in a distributed cache is reused while it has more
 * than ten minutes to live; otherwise the code logs in again. Every query method builds a URL
 * under apiBase, attaches that token, sends either a query parameter or a JSON body, and returns
 * the raw response text, wrapping any failure in a RuntimeException. Callers pass that text to
 * validateResponse and then to parseResponseObject or parseResponseArray to reach the data
 * payload.
 */
package yem.wm.gs.trsnport.bill.seafreight.dynamic.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.exception.KDBizException;

import yem.base.common.utils.SystemParamUtil;
import yem.base.common.utils.YEM;
import yem.wm.customs.api.utils.HttpUtil;

/**
 * GS接口调用工具类库，统一调用GS接口和认证过程，
 * 可以避免每次都重复登录认证，提升性能
 */
public class GsApiUtils {

    /**
     * Names the distributed cache region that initAPIToken and reinitializeToken both open, so the
     * token and its expiry are shared by every instance and node using the same cache.
     */
    private static final String CACHE_KET = "yem.wm.gs.trsnport.bill.seafreight.dynamic.LandCarriageFormPlugin";

    /**
     * 接口地址
     */
    private String apiBase;

    /**
     * 接口认证token
     */
    private String token;

    /**
     * apiBase must be set before initAPIToken runs, because a login inside it builds its URL from
     * apiBase. The token is then fixed for the life of this instance and is not refreshed by later
     * calls.
     */
    public GsApiUtils() {
        this.apiBase = (String) SystemParamUtil.getAppParam("yem_gs", "yem_apiendpoint");
        this.token = initAPIToken();
    }

    /**
     * 初始化Token
     *
     * @return
     */
    private String initAPIToken() {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACHE_KET);
        String token = cache.get("token");
        String expiresTimeLong = cache.get("expiresTimeLong");
        // A cached token is reused only when both the token and its expiry are present; if either
        // is missing, a fresh login is forced.
        if (YEM.isNotEmpty(token) && YEM.isNotEmpty(expiresTimeLong)) {
            //获取token后的有效时间
            long time = Long.parseLong(expiresTimeLong);
            // The cached expiry is read as epoch milliseconds, matching how reinitializeToken
            // stores the login response's expiresTime.
            Date expires = new Date(time);
            //如果到期时间晚于当前时间10分钟之后，返回缓存的token，否则重新初始化token
            if (expires.after(new Date(System.currentTimeMillis() + (10 * 60 * 1000)))) {
                // Reached only when expiry is later than now plus ten minutes. With expiry at
                // 12:30 and now 12:15 the token is reused; at 12:25 the expiry is not after 12:35,
                // so a new login happens.
                return token;
            }
        }
        return reinitializeToken();
    }

    /**
     * 重新初始化token
     *
     * @return
     */
    private String reinitializeToken() {
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACHE_KET);
        String username = (String) SystemParamUtil.getAppParam("yem_gs", "yem_username");
        String password = (String) SystemParamUtil.getAppParam("yem_gs", "yem_password");
        // Checks configuration before any network call, raising a KDBizException that names the
        // system parameters rather than failing later on a bad URL.
        if (YEM.isEmpty(apiBase) || YEM.isEmpty(username) || YEM.isEmpty(password)) {
            throw new KDBizException("系统参数未配置，检查GS_系统参数是否配置正确！");
        }
        JSONObject body = new JSONObject();
        body.put("username", username);
        body.put("password", password);
        String response;
        try {
            // Login is a POST of username and password as a JSON body with a tenant-id header; any
            // transport exception is rethrown unchecked.
            response = HttpUtil.create().url(apiBase + "/admin-api/system/auth/login").header("tenant-id", "1").body(body).post().execute();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        //验证身份
        if (YEM.isEmpty(response)) {
            throw new RuntimeException("返回body为空");
        }
        JSONObject responseContent = JSONObject.parseObject(response);
        // Success requires a code field equal to 0 and a data field; the whole response is
        // appended to the message for diagnosis.
        if (!responseContent.containsKey("code") || (responseContent.getIntValue("code") != 0) || !responseContent.containsKey("data")) {
            throw new RuntimeException("返回参数无效！" + responseContent);
        }
        //获取token和到期时间
        JSONObject dataContent = responseContent.getJSONObject("data");
        if (YEM.isEmpty(dataContent) || !dataContent.containsKey("accessToken") || !dataContent.containsKey("expiresTime")) {
            throw new RuntimeException("返回参数无效！" + responseContent);
        }
        String accessToken = dataContent.getString("accessToken");
        Long expiresTimeLong = dataContent.getLong("expiresTime");
        // Writes the token and expiry under the same keys initAPIToken reads, overwriting any
        // earlier values.
        cache.put("token", accessToken);
        cache.put("expiresTimeLong", expiresTimeLong.toString());
        return accessToken;
    }

    /**
     * 验证请求接口返回参数
     *
     * @param resp
     * @return
     */
    public Boolean validateResponse(String resp) {
        JSONObject response = JSON.parseObject(resp);
        // Returns true or throws, never false, so code after a caller's check runs only on
        // success. A missing code field counts as failure.
        boolean pass = response.containsKey("code") && response.getIntValue("code") == 0;
        if (!pass) {
            throw new RuntimeException("接口调用失败：" + resp);
        }
        return true;
    }

    /**
     * 获取响应结果data，返回对象
     *
     * @param resp
     * @return
     */
    public JSONObject parseResponseObject(String resp) {
        // Reads the data member without checking code, so validateResponse should be called first;
        // returns null when data is absent.
        return JSON.parseObject(resp).getJSONObject("data");
    }

    /**
     * 获取响应结果data，返回列表
     *
     * @param resp
     * @return
     */
    public JSONArray parseResponseArray(String resp) {
        // Same as parseResponseObject but reads data as an array, for list endpoints; returns null
        // when data is absent.
        return JSON.parseObject(resp).getJSONArray("data");
    }

    /**
     * 通过提单查询提单信息
     *
     * @param number 提单号
     * @return
     */
    public String queryBillInfoByBOLNo(String number) {
        try {
            String URL = this.apiBase + "/admin-api/gs/shipping/bill/landing-bill";
            // Sends the bill number as a query parameter without calling post(), unlike the
            // body-based methods below.
            return HttpUtil.create().url(URL).token(token).query("number", number).execute();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 根据提单号或柜号获取订舱单状态节点
     *
     * @param number
     * @return
     */
    public String queryStatusNodeByRefNumber(String number) {
        try {
            String URL = this.apiBase + "/admin-api/gs/shipping/info/bill-node";
            return HttpUtil.create().url(URL).token(token).query("number", number).execute();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }


    /**
     * 用船名数据查询对应船舶AIS物理信息
     *
     * @param shipname
     * @return
     */
    public String singleShipSearch(String shipname) {
        JSONObject body = new JSONObject();
        body.put("keywords", shipname);
        try {
            String URL = this.apiBase + "/admin-api/gs/ais/single-ship-search";
            // Sends the name in a JSON body under keywords, while shipLocation and shipTrajectory
            // put the same value under vessel.
            return HttpUtil.create().url(URL).token(token).body(body).post().execute();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 通过船名信息查询经纬度等信息
     *
     * @param shipname
     * @return
     */
    public String shipLocation(String shipname) {
        JSONObject body = new JSONObject();
        body.put("vessel", shipname);
        try {
            String URL = this.apiBase + "/admin-api/gs/ais/ship-location";
            return HttpUtil.create().url(URL).token(token).body(body).post().execute();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取一段时间内船舶的估算经纬度信息
     *
     * @param shipname  船名
     * @param startTime 开始时间
     * @param endTime   结束时间
     * @return
     */
    public String shipTrajectory(String shipname, String startTime, String endTime) {
        JSONObject body = new JSONObject();
        body.put("vessel", shipname);
        body.put("startTime", startTime);
        // startTime and endTime are forwarded as given, with no format check here.
        body.put("endTime", endTime);
        try {
            String URL = this.apiBase + "/admin-api/gs/ais/ship-trajectory";
            return HttpUtil.create().url(URL).token(token).body(body).post().execute();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 通过提单号查询箱信息
     *
     * @param bol 提单号
     * @return
     */
    public String queryBoxInfoByLadingBill(String bol) {
        try {
            String URL = this.apiBase + "/admin-api/gs/shipping/info/box-number";
            return HttpUtil.create().url(URL).token(token).query("number", bol).execute();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 通过提单号数据批量查询提单信息
     *
     * @param bol
     * @return
     */
    public String batchQueryBillInfoByBOLNo(LinkedHashSet<String> bol) {
        try {
            String URL = this.apiBase + "/admin-api/gs/shipping/bill/batch/landing-bill";
            // Serialises the set as a JSON array of strings. A LinkedHashSet keeps insertion order
            // in that array and drops duplicate numbers before sending.
            return HttpUtil.create().url(URL).token(token).body(JSON.toJSONString(bol)).post().execute();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 通过批量船名获取经纬度等信息
     *
     * @param shipNames
     * @return
     */
    public String batchQueryShipLocation(Set<String> shipNames) {
        try {
            String URL = this.apiBase + "/admin-api/gs/ais/batch/ship-location";
            // Takes any Set, so array order follows that set's iteration order; an empty set still
            // makes a request with an empty array.
            return HttpUtil.create().url(URL).token(token).body(JSON.toJSONString(shipNames)).post().execute();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 通过提单号批量查询箱信息
     *
     * @param bol
     * @return
     */
    public String batchQueryBoxInfoByLadingBill(LinkedHashSet<String> bol) {
        try {
            String URL = this.apiBase + "/admin-api/gs/shipping/batch/info/box-number";
            return HttpUtil.create().url(URL).token(token).body(JSON.toJSONString(bol)).post().execute();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 通过箱号批量获取最新状态节点信息
     *
     * @param anyBoxNumber
     * @return
     */
    public String queryBoxStatusByBoxNumber(Collection<String> anyBoxNumber) {
        try {
            String URL = this.apiBase + "/admin-api/gs/shipping/batch/info/box-node";
            // This overload takes any Collection, so duplicates in a List are sent as they are;
            // the single-string overload below calls a different, non-batch endpoint.
            return HttpUtil.create().url(URL).token(token).body(JSON.toJSONString(anyBoxNumber)).post().execute();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 通过箱号获取最新状态节点信息
     *
     * @param boxNum
     * @return
     */
    public String queryBoxStatusByBoxNumber(String boxNum) {
        try {
            String URL = this.apiBase + "/admin-api/gs/shipping/info/box-node";
            return HttpUtil.create().url(URL).token(token).query("number", boxNum).execute();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 通过提单号批量查询是否首程中转
     *
     * @param bol
     * @return
     */
    public String queryIsRelayTransport(LinkedHashSet<String> bol) {
        try {
            String URL = this.apiBase + "/admin-api/gs/shipping/bill/batch/relay-info";
            return HttpUtil.create().url(URL).token(token).body(JSON.toJSONString(bol)).post().execute();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 查询所有提单数量统计信息
     *
     * @return
     */
    public String queryStatisticsInfo() {
        try {
            String URL = this.apiBase + "/admin-api/gs/shipping/sum/count";
            // Takes no arguments and sends a POST with no body, carrying only the token.
            return HttpUtil.create().url(URL).token(token).post().execute();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 获取所有的航线信息
     *
     * @return
     */
    public String queryShipVoyageInfo() {
        try {
            String URL = this.apiBase + "/admin-api/gs/shipping/sum/info";
            return HttpUtil.create().url(URL).token(token).post().execute();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 查询全部船名信息，返回船名列表
     *
     * @return
     */
    public String queryAllOnWayShipInfo() {
        try {
            String URL = this.apiBase + "/admin-api/gs/shipping/sum/ship";
            return HttpUtil.create().url(URL).token(token).post().execute();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 通过箱号查询卸货港信息
     *
     * @param boxNumber
     * @return
     */
    public String queryDescPortInfoByBoxNumber(String boxNumber) {
        try {
            String URL = this.apiBase + "/admin-api/gs/shipping/port/box";
            // Puts the number in the query string but sends it as a POST, as
            // queryRelayInfoByLadingBill also does.
            return HttpUtil.create().url(URL).token(token).query("number", boxNumber).post().execute();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * 通过提单号查询中转信息
     *
     * @param bol
     * @return
     */
    public String queryRelayInfoByLadingBill(String bol) {
        try {
            String URL = this.apiBase + "/admin-api/gs/shipping/relay/info";
            return HttpUtil.create().url(URL).token(token).query("number", bol).post().execute();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * 适合于单个提单的箱号查询状态
     * @param boxNumber
     */
    public String queryBoxStatusNode(String boxNumber){
        try {
            String URL = this.apiBase + "/admin-api/gs/ship-ctnr-status/page";
            // Requests only page 1 with a page size of 1000, so at most 1000 status rows come back
            // for a container; later pages are not fetched.
            return HttpUtil.create().url(URL).token(token).query("ctnrNo", boxNumber).query("pageNo", "1").query("pageSize", "1000").execute();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

}
