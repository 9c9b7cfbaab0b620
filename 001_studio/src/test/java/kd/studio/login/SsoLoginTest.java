/*
 * Runs the studio single sign-on handler end to end. setUp starts a local SSO user service that
 * lists one account, and points the sso.url and domain.contextUrl system properties at that
 * service and at a context on port 8080. It also stores one user licence in group 7 with five
 * seats remaining. Each test gets a token from the service, passes it to getTrdSSOAuth with proxy
 * request and response objects, then checks the result, the Store rows and the requests the
 * service received. Store and the properties are process-wide, so setUp clears Store first and
 * tearDown stops the server and clears both properties.
 */
package kd.studio.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.url.UrlService;
import stubs.host.Data;
import stubs.host.Store;
import stubs.service.SsoUserServer;

/** 研发平台单点登录：令牌解密、端口校验、向 SSO 用户服务取用户、建用户（许可服务拒绝分配）。 */
public class SsoLoginTest {
    private SsoUserServer server;
    /**
     * Collects every URL that a response made by response() is asked to redirect to. JUnit builds
     * a new instance for each test method, so the list starts empty every time.
     */
    private final List<String> redirects = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Cleared before the licence row is added, so rows from an earlier test cannot change
        // counts such as the single expected bos_user row.
        Store.clear();
        System.setProperty("domain.contextUrl", "http://127.0.0.1:8080/ierp");
        server = new SsoUserServer(JSON.parseObject("{\"users\": [{\"account\": \"zhangsan\", \"phone\": \"13800138000\","
                + " \"email\": \"zs@example.com\", \"nickname\": \"张三\", \"avatar\": \"zs.png\"}]}"));
        // The value from start() becomes sso.url before any login runs, so the handler's user
        // lookup reaches this server.
        System.setProperty("sso.url", server.start());
        // 一份可分配的用户许可
        Store.put(Data.fromJson("lic_license", JSON.parseObject("{\"id\": 1, \"group\": {\"_entity\": \"lic_group\", \"id\": 7, \"type\": \"1\"},"
                + " \"lic_licensedetail\": [{\"remaincount\": 5, \"group\": {\"_entity\": \"lic_group\", \"id\": 7, \"name\": \"研发许可\"}}]}")));
    }

    @After
    public void tearDown() {
        server.stop();
        // Clearing both properties keeps later test classes from reading this class's context and
        // service URLs.
        System.clearProperty("domain.contextUrl");
        System.clearProperty("sso.url");
    }

    /** The handler set up with the key of the stand-in studio that issues the tokens. */
    private UserAuthResult login(String tokenText) throws Exception {
        return login(tokenText, true);
    }

    /**
     * With studioKey true, the private publicKey field is overwritten by reflection with the
     * server's key, so the handler can read the tokens the server issues. With false, the handler
     * keeps its own key. A null tokenText sends a null accessToken parameter instead of asking the
     * server for a token.
     */
    private UserAuthResult login(String tokenText, boolean studioKey) throws Exception {
        SSOLoginPlugin plugin = new SSOLoginPlugin();
        if (studioKey) {
            Field key = SSOLoginPlugin.class.getDeclaredField("publicKey");
            key.setAccessible(true);
            key.set(plugin, server.publicKey());
        }
        Map<String, String> params = new HashMap<>();
        params.put("accessToken", tokenText == null ? null : server.token(tokenText));
        return plugin.getTrdSSOAuth(request(params), response());
    }

    private static HttpServletRequest request(Map<String, String> params) {
        // Only getParameter answers, from params; every other call on the request gets null from
        // the lambda.
        return (HttpServletRequest) Proxy.newProxyInstance(SsoLoginTest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class},
                (p, m, a) -> "getParameter".equals(m.getName()) ? params.get((String) a[0]) : null);
    }

    private HttpServletResponse response() {
        return (HttpServletResponse) Proxy.newProxyInstance(SsoLoginTest.class.getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, (p, m, a) -> {
                    if ("sendRedirect".equals(m.getName())) {
                        redirects.add((String) a[0]);
                    }
                    // isCommitted must return FALSE because a proxy that returns null for a
                    // primitive boolean throws. sendRedirect and other void calls get null.
                    return "isCommitted".equals(m.getName()) ? Boolean.FALSE : null;
                });
    }

    @Test
    public void newStudioUserIsCreatedAsAdminAndSignedInByPhoneWhileTheLicenceIsRefused() throws Exception {
        // The token's last segment, 8080, matches the context URL's port, so the handler goes on
        // to ask the user service about the account.
        UserAuthResult r = login("zhangsan_20240601120000_8080");

        assertTrue(r.toString(), r.isSucess());
        // The signed-in identity is the phone number the service returned, typed as Mobile, not
        // the account name.
        assertEquals("13800138000", r.getUser());
        assertEquals(UserProperType.Mobile, r.getUserType());
        List<DynamicObject> users = Store.rows("bos_user");
        assertEquals(1, users.size());
        DynamicObject u = users.get(0);
        assertEquals("张三", u.getString("name"));
        // The username is built from the nickname's two characters, each written as its code point
        // after a u, not from the account.
        assertEquals("u5f20u4e09", u.getString("username"));
        assertEquals("zs@example.com", u.getString("email"));
        assertEquals("100000", u.getDynamicObjectCollection("entryentity").get(0).getString("dpt"));
        assertEquals(u.getLong("id"), Store.rows("perm_superuser").get(0).getLong("user"));
        DynamicObject admin = Store.rows("perm_admin").get(0);
        assertEquals(u.getLong("id"), admin.getLong("user"));
        assertEquals("100000", admin.getDynamicObjectCollection("bizlist").get(0).getString("biznumber"));
        // 许可服务拒绝：用户未进入任何许可分组
        assertTrue(Store.rows("lic_userlicensegroup").isEmpty());
    }

    @Test
    public void missingTokenOrAnotherPortIsRefusedBeforeTheUserServiceIsAsked() throws Exception {
        // A null token fails with no error description. Port 9090 against the context's 8080 fails
        // with a message. Neither case reaches the user service or creates a user.
        UserAuthResult none = login(null);
        assertFalse(none.isSucess());
        assertNull(none.getErrDesc());

        UserAuthResult otherPort = login("zhangsan_20240601120000_9090");
        assertFalse(otherPort.isSucess());
        assertEquals("服务端口不一致！", otherPort.getErrDesc());
        assertTrue(server.requests().isEmpty());
        assertTrue(Store.rows("bos_user").isEmpty());
    }

    @Test
    public void tokenTheHandlerCannotReadFailsAndSendsTheBrowserBack() throws Exception {
        // 处理器仍用其自带公钥：读不出测试工作室签发的令牌
        UserAuthResult r = login("zhangsan_20240601120000_8080", false);
        assertFalse(r.isSucess());
        assertEquals("获取用户信息失败！", r.getErrDesc());
        // When the handler cannot read the token, it redirects once to the domain context URL and
        // reports the user-info failure. The service gets no request, because reading the token
        // fails first.
        assertEquals(Arrays.asList(UrlService.getDomainContextUrl()), redirects);
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void userUnknownToTheStudioIsNotSignedIn() throws Exception {
        // An account the service does not list causes exactly one lookup and leaves no bos_user
        // row.
        UserAuthResult r = login("lisi_20240601120000_8080");
        assertFalse(r.isSucess());
        assertEquals(1, server.requests().size());
        assertTrue(Store.rows("bos_user").isEmpty());
    }

    @Test
    public void knownUserWithALicenceSignsInWithoutANewAccount() throws Exception {
        // Seeding a user with the phone the service returns, plus a licence-group row for group 7,
        // lets the handler match the existing account. No second user, superuser or admin row is
        // written.
        Store.put(Data.fromJson("bos_user", JSON.parseObject("{\"id\": 55, \"name\": \"张三\", \"phone\": \"13800138000\", \"usertype\": \"1\"}")));
        Store.put(Data.fromJson("lic_userlicensegroup", JSON.parseObject("{\"id\": 3, \"user\": 55, \"group\": {\"_entity\": \"lic_group\", \"id\": 7}}")));

        UserAuthResult r = login("zhangsan_20240601120000_8080");
        assertTrue(r.isSucess());
        assertEquals("13800138000", r.getUser());
        assertEquals(1, Store.rows("bos_user").size());
        assertTrue(Store.rows("perm_superuser").isEmpty());
        assertTrue(Store.rows("perm_admin").isEmpty());
    }
}
