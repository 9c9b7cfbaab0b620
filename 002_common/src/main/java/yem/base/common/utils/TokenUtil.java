/*
 * Obtains an open-platform access token with two POST calls. First the app credentials, tenant id
 * and account id are exchanged for an app token. That token is then sent with the user and user
 * type to log in and get the access token. The token is kept in the instance, so later calls on
 * the same object make no requests, and a failure in either call throws and caches nothing. A
 * separate static helper wraps a file URL with an encrypted session.
 */
package yem.base.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.session.EncreptSessionUtils;

/**
 * 开放平台访问令牌工具：先以第三方应用换取应用令牌(app_token)，再以用户登录换取访问令牌(access_token)
 */
public class TokenUtil {

    /**
     * 获取应用令牌的接口
     */
    private static final String APP_TOKEN_API = "/api/getAppToken.do";

    /**
     * 用户登录获取访问令牌的接口
     */
    private static final String LOGIN_API = "/api/login.do";

    private final String url;
    private final String appId;
    private final String appSecret;
    private final String tenantId;
    private final String accountId;
    private final String user;
    private final String userType;

    /**
     * 已获取的访问令牌
     */
    private String accessToken;

    /**
     * @param url       环境地址(域名+上下文)
     * @param appId     第三方应用ID
     * @param appSecret 第三方应用密钥
     * @param tenantId  租户ID
     * @param accountId 数据中心ID
     * @param user      登录用户(用户名、手机号等，类型见userType)
     * @param userType  用户类型
     */
    public TokenUtil(String url, String appId, String appSecret, String tenantId, String accountId, String user,
            String userType) {
        this.url = url;
        this.appId = appId;
        this.appSecret = appSecret;
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.user = user;
        this.userType = userType;
    }

    /**
     * 获取访问令牌，同一个对象只登录一次
     *
     * @return access_token
     * @throws IOException
     */
    public String getAccessToken() throws IOException {
        // A cached token is returned as is; this class never clears or refreshes it.
        if (YEM.isNotEmpty(accessToken)) {
            return accessToken;
        }
        // The header map stays empty, so HttpHelper sends only the JSON content type of the body.
        Map<String, String> header = new HashMap<>();

        // 1、应用令牌
        JSONObject appParam = new JSONObject();
        appParam.put("appId", appId);
        appParam.put("appSecuret", appSecret);
        appParam.put("tenantid", tenantId);
        appParam.put("accountId", accountId);
        // getData throws when the answer has no data.app_token, so the login step only runs once a
        // token is in hand.
        String appToken = getData(HttpHelper.httpPost(url + APP_TOKEN_API, header, appParam.toJSONString()),
                "app_token", "应用令牌");

        // 2、访问令牌
        JSONObject loginParam = new JSONObject();
        loginParam.put("user", user);
        loginParam.put("usertype", userType);
        loginParam.put("apptoken", appToken);
        loginParam.put("tenantid", tenantId);
        loginParam.put("accountId", accountId);
        // The field is set only after getData succeeds, so a failed login leaves it unset and the
        // next call starts again from the app token.
        accessToken = getData(HttpHelper.httpPost(url + LOGIN_API, header, loginParam.toJSONString()),
                "access_token", "访问令牌");
        return accessToken;
    }

    /**
     * 获取附件加密后的地址(地址上带加密的会话，外部服务凭此地址访问文件)
     *
     * @param url 文件地址
     * @return 加密后地址
     */
    public static String getEncreptURL(String url) {
        return EncreptSessionUtils.encryptSession(url);
    }

    /**
     * 从接口返回中取data下的令牌，失败时抛出异常
     */
    private static String getData(String result, String key, String name) {
        // An empty answer and an answer without a data object both end in the failure branch
        // below.
        JSONObject resultObj = YEM.isEmpty(result) ? null : JSONObject.parseObject(result);
        JSONObject data = resultObj == null ? null : resultObj.getJSONObject("data");
        // The answer carries "status" and, on failure, "message"; a missing token is a failure
        // whatever the status says.
        String token = data == null ? null : data.getString(key);
        if (YEM.isEmpty(token)) {
            // When the answer could not be read as an object, the raw answer text goes into the
            // message instead.
            String message = resultObj == null ? result : resultObj.getString("message");
            throw new KDBizException(String.format("%s获取失败：%s", name, message));
        }
        return token;
    }
}
