/*
 * Handles third-party single sign-on for the login flow. callTrdSSOLogin sends the browser to the
 * local login page, and getTrdSSOAuth turns an RSA-wrapped access token into a login by mobile
 * number. The token is decrypted with the embedded public key and its port field is checked
 * against domain.contextUrl. It is then re-encrypted and posted to the sso.url server, whose JSON
 * reply supplies the profile. createUser fills the request context, hands a UserRunnable to a
 * thread pool and polls its flag until the user exists, is licensed or is newly made super user
 * and administrator.
 */
package kd.studio.login;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.login.thirdauth.ThirdSSOAuthHandler;
import kd.bos.login.thirdauth.UserAuthResult;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.model.UserParam;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.bos.util.RevProxyUtil;
import kd.studio.util.HttpUtils;
import kd.studio.util.RsaUtils;

import net.sf.json.JSONObject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SSOLoginPlugin implements ThirdSSOAuthHandler {

    private Logger log = LoggerFactory.getLogger(SSOLoginPlugin.class);

    /**
     * Base64 RSA public key used both to decrypt the incoming token and to re-encrypt it for the
     * SSO server, so changing it affects both steps together.
     */
    private String publicKey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCx3NLDPwgFZUSgBfLZXMpJcwQodLP4dTL/DzkUUFkYcTjfHx0xbxwGA57jD0p/n8L/sZivLhUdOQUIUla7kTK0Ygc/rtWFJ+LHLu88hU4DICI2m2iGF04MRmJJ4+TdppYYEM8Hl+HMYcqKOq/5sVFjoGL+xeHmxHRfHNRwOFHjaQIDAQAB";

    @Override
    public void callTrdSSOLogin(HttpServletRequest request, HttpServletResponse response,
                                String params) {
        String loginUrl = UrlService.getDomainContextUrl();
        try {
            // sendRedirect on a committed response throws IllegalStateException, so the redirect
            // to domainContextUrl + "/login.html" happens only while headers can still be written;
            // other failures are only printed.
            if (!response.isCommitted()) {
                response.sendRedirect(loginUrl + "/login.html");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public UserAuthResult getTrdSSOAuth(HttpServletRequest request, HttpServletResponse response) {
        String accessToken = request.getParameter("accessToken");
        String serverDomain = System.getProperty("sso.url");
        // The result starts as a failure; only the full success path below sets it to true.
        UserAuthResult userAuthResult = new UserAuthResult();
        userAuthResult.setSucess(false);
        // A missing token parameter or missing sso.url system property returns failure with no
        // error description and no redirect.
        if (StringUtils.isEmpty(accessToken) || StringUtils.isEmpty(serverDomain)) {
            return userAuthResult;
        }
        try {
            String dataDes = RsaUtils.publicDecrypt(accessToken, publicKey);
            boolean hasRright = checkCosmic(dataDes);
            if (hasRright) {
                // The decrypted text is encrypted again and URL-encoded with UTF-8 because it
                // travels in the query string of the request below.
                accessToken = URLEncoder.encode(RsaUtils.publicEncrypt(dataDes, publicKey), "utf-8");
                // The URL becomes serverDomain + "/studio/environment/ssouser?token=" + the
                // encoded token, posted with an empty body.
                String url = String.format("%s%s?token=%s", serverDomain, "/studio/environment/ssouser", accessToken);
                String result = HttpUtils.post(url, "");
                JSONObject json = JSONObject.fromObject(result);
                int code = json.getInt("code");
                // Any code other than 200, or a failed createUser, leaves success false without an
                // error description.
                if (code == 200) {
                    JSONObject data = json.getJSONObject("data");
                    boolean create = createUser(request, data);
                    if (create) {
                        // The user is identified to the platform by the phone number from the
                        // reply's data object, typed as Mobile.
                        userAuthResult.setUserType(UserProperType.Mobile);
                        userAuthResult.setUser(data.getString("phone"));
                        userAuthResult.setSucess(true);
                    }
                }
            } else {
                userAuthResult.setErrDesc("服务端口不一致！");
            }
        } catch (Exception e) {
            e.printStackTrace();
            userAuthResult.setSucess(false);
            userAuthResult.setErrDesc("获取用户信息失败！");
            try {
                response.sendRedirect(UrlService.getDomainContextUrl());
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        return userAuthResult;
    }

	/**
	 * 校验返回端口号是否正确
	 */
	private boolean checkCosmic(String dataDes) throws Exception {
		// The decrypted token is read as underscore-separated fields and the third is the port;
		// for example "a_b_8080" gives "8080". Fewer than three fields throws
		// ArrayIndexOutOfBoundsException, which the caller catches.
		String cosmicPort = dataDes.split("_")[2];
		String domain = System.getProperty("domain.contextUrl");
		URL url = new URL(domain);
		// getPort returns -1 when domain.contextUrl has no explicit port, so such a URL matches
		// only a token port of "-1".
		int port = url.getPort();
		if (port == Integer.valueOf(cosmicPort)) {
			return true;
		}
		return false;
	}

    /**
     * 创建用户
     */
    private boolean createUser(HttpServletRequest request, JSONObject userInfo) {
        String phone = userInfo.getString("phone");
        String email = userInfo.getString("email");
        String nickname = userInfo.getString("nickname");
        String avatar = userInfo.getString("avatar");
        String accountId = request.getParameter("accountId");
        String tenantId = RevProxyUtil.getTenantId(request);
        // The account comes from the accountId request parameter together with the tenant id taken
        // from the request.
        Account account = AccountUtils.getCorrectAccount(accountId, tenantId);
        RequestContext rc = RequestContext.getOrCreate();
        // Only empty context values are filled, so an account or tenant already on the context is
        // kept; both are set before the task is submitted below.
        if (StringUtils.isEmpty(rc.getAccountId())) {
            rc.setAccountId(account.getAccountId());
        }
        if (StringUtils.isEmpty(rc.getTenantId())) {
            rc.setTenantId(tenantId);
        }
        UserRunnable runable = new UserRunnable(nickname, phone, email, avatar);
        ThreadPools.executeOnceIncludeRequestContext("createUser", runable);

        // Polls the runnable's flag up to 10 times with 2-second sleeps, about 20 seconds in all;
        // returns true as soon as it is set and false after the last try. An interrupt is printed
        // and polling goes on.
        for (int x = 0; x < 10; x++) {
            if (runable.getUpdateFlag()) {
                return true;
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Carries the profile values to the pool thread and reports completion through updateFlag,
     * which createUser reads from the request thread.
     */
    private class UserRunnable implements Runnable {

        private String phone;
        private String email;
        private String userName;
        private String avatar;
        private boolean updateFlag = false;

        public UserRunnable(String userName, String phone, String email, String avatar) {
            this.phone = phone;
            this.email = email;
            this.userName = userName;
            this.avatar = avatar;
        }

        @Override
        public void run() {
            try {
                addUser();
            } catch (Exception e) {
                log.error("创建用户{}失败！", userName, e);
            }
        }

        private void addUser() {
            long userId = -1L;
            // Looks for an existing user by phone with usertype "1", loading only its id.
            DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user", "id",
                    new QFilter[]{
                            new QFilter("phone", "=", phone),
                            new QFilter("usertype", "=", "1")
                    });
            if (user == null) {
                log.info("用户{}不存在，执行创建用户！", userName);

                // The generated id is used as the record id, inside the generated username and as
                // the context user id when none is set.
                userId = DB.genLongId("bos_user");
                String fullPinyin = UserOperationUtils.getFullSpellByName(userName);
                List<UserParam> userParamList = new ArrayList<>(1);
                UserParam userParam = new UserParam();

                //获取注册表单数据集合
                Map<String, Object> dataMap = new HashMap<>(16);
                userParam.setDataMap(dataMap);
                userParamList.add(userParam);
                //根据姓名拼音生成用户名
                String username = UserOperationUtils.getUserNameByFormatedFullPinyin(userId, fullPinyin, null);
                dataMap.put("id", userId);
                dataMap.put("name", userName);
                dataMap.put("username", username);
                dataMap.put("usertype", "1");
                dataMap.put("phone", phone);
                dataMap.put("email", email);
                dataMap.put("picturefield", avatar);
                // The new user gets one department entry: department "100000", position
                // "development engineer", not in charge, not part-time, sequence 1.
                List<Map<String, Object>> entityDeptList = new ArrayList<>(1);
                Map<String, Object> deptMap = new HashMap<>();
                deptMap.put("dpt", "100000");
                deptMap.put("position", "开发工程师");
                deptMap.put("isincharge", false);
                deptMap.put("ispartjob", false);
                deptMap.put("seq", "1");
                entityDeptList.add(deptMap);
                dataMap.put("entryentity", entityDeptList);

                //上下文中没有用户时，以新用户id填充
                RequestContext rc = RequestContext.getOrCreate();
                if (rc.getUserId() == null) {
                    rc.setUserId(String.valueOf(userId));
                }

                // The list holds exactly one UserParam; on success the flag is set and the user is
                // recorded in perm_superuser, added as administrator and given licenses.
                UserServiceHelper.add(userParamList);
                for (UserParam userMap : userParamList) {
                    if (!userMap.isSuccess()) {
                        log.error("用户{}-{}创建失败，返回信息：{}", userName, phone, userMap.getMsg());
                    } else {
                        updateFlag = true;
                        //将用户id添加到超级用户
                        DynamicObject superUser = BusinessDataServiceHelper.newDynamicObject("perm_superuser");
                        superUser.set("user", userId);
                        SaveServiceHelper.save(new DynamicObject[]{superUser});
                        //将用户加到系统管理员中
                        addAdmin(userId);
                        // 添加默认license
                        addLic(userId);
                    }
                }
            } else {
                // An existing user only gets licenses, and only when no lic_userlicensegroup row
                // references its id.
                userId = user.getLong("id");
                DynamicObject[] lics = BusinessDataServiceHelper.load("lic_userlicensegroup", "id",
                        new QFilter[]{
                                new QFilter("user", "=", userId)
                        });
                if (lics == null || lics.length == 0) {
                    addLic(userId);
                }
            }
            // Reached after either branch if nothing threw; an exception is logged by run and
            // leaves the flag false, so createUser times out.
            updateFlag = true;
        }

        /**
         * 将用户设置为系统管理员
         */
        public void addAdmin(long userId) {
            //将用户加到系统管理员中
            MainEntityType entityType = EntityMetadataCache.getDataEntityType("perm_admin");
            // One generated string id serves as id, number and masterid; the record is a level-1
            // leaf under parent "1", with bizlist cleared and holding a single business number
            // "100000".
            DynamicObject dot = BusinessDataServiceHelper.newDynamicObject("perm_admin");
            String adminId = DB.genStringId("perm_admin");
            dot.set("id", adminId);
            dot.set("number", adminId);
            dot.set("masterid", adminId);
            dot.set("parent", "1");
            dot.set("user", userId);
            dot.set("type", "20");
            dot.set("level", 1);
            dot.set("enable", "1");
            dot.set("admintype", "1");
            dot.set("status", "C");
            dot.set("longnumber", ".");
            dot.set("fullname", "null.null");
            dot.set("isleaf", Boolean.TRUE);
            //创建时间
            dot.set("createtime", TimeServiceHelper.now());
            DynamicObjectCollection orgs = dot.getDynamicObjectCollection("bizlist");
            DynamicObjectType orgsType = orgs.getDynamicObjectType();
            orgs.clear();// 清空集合
            DynamicObject newOrg = new DynamicObject(orgsType);
            newOrg.set("biznumber", "100000");
            orgs.add(newOrg);
            SaveServiceHelper.save(entityType, new DynamicObject[]{dot});

            // The user's app and menu caches and the whole admin-user cache are dropped after
            // saving so the new administrator rights are read fresh.
            UserAppCache.removeCache(userId);
            UserMenuCache.removeCache(userId);
            AdminUserCache.removeAllCache();
        }

        /**
         * 给用户分配可用许可
         */
        public void addLic(Long userId) {
            List<Long> userIds = new ArrayList<>(1);
            userIds.add(userId);
            // Loads licenses whose group type is "1" and that have a detail row with remaining
            // count above zero.
            DynamicObject[] lics = BusinessDataServiceHelper.load("lic_license", "id,lic_licensedetail.group",
                    new QFilter[]{
                            new QFilter("group.type", "=", "1"),
                            new QFilter("lic_licensedetail.remaincount", ">", 0)
                    });
            // Only when exactly one license matches is the user added to the group of each of its
            // loaded detail rows and the license cache reloaded; zero or several matches are
            // logged as an error.
            if (lics != null && lics.length == 1) {
                DynamicObject lic = lics[0];
                DynamicObjectCollection collection = lic.getDynamicObjectCollection("lic_licensedetail");
                if (collection != null && collection.size() > 0) {
                    for (int x = 0; x < collection.size(); x++) {
                        DynamicObject licDetail = collection.get(x).getDynamicObject("group");
                        log.info("用户{}分配许可{}", userName, licDetail.getString("name"));
                        LicenseServiceHelper.addUserListByGroupId(licDetail.getPkValue(), userIds);
                    }
                    LicenseServiceHelper.reLoadLicenseCache();
                }
            } else {
                log.error("用户{}获取不到可用许可", userName);
            }
        }

        public boolean getUpdateFlag() {
            return updateFlag;
        }
    }
}
