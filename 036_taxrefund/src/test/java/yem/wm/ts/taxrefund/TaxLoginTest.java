/*
 * Drives the account-and-password login form and the QR-code login form against a test gateway
 * server that knows one account. The SMS tests use the tr_sendsms distributed cache, keyed by
 * sent_ plus the page id, which holds back a second send from the same page only. The QR test
 * expects a temporary QR image and a not-logged-in error when confirming before any scan.
 */
package yem.wm.ts.taxrefund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import stubs.host.FormHost;
import stubs.host.Store;
import stubs.service.TaxRefundGatewayServer;

/** 电子税务局登录（账号密码、扫码）：分步显示字段，密码错误被拒，60秒内不重发短信；未登录时显示登录二维码。 */
public class TaxLoginTest {
    private TaxRefundGatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        Store.clear();
        // The SMS tests read the tr_sendsms cache, so its "sent" entry is dropped along with the
        // Store contents.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("tr_sendsms").remove("sent");
        // The gateway accepts only account 91330200MA2XXXX01 with password pw-1 and SMS code
        // 123456, with role 01; TaxRebateTest.gateway also points the gateway settings at this
        // server.
        gateway = TaxRebateTest.gateway("{\"accounts\": [{\"account\": \"91531165GY5XEGJ65\", \"password\": \"pw-1\", \"smsCode\": \"123456\", \"roles\": [\"01\"]}]}");
    }

    @After
    public void tearDown() {
        gateway.stop();
        TaxRebateTest.clearSettings();
    }

    private static FormHost login() {
        return new FormHost("yem_ts_chinataxlogin").plugins("yem.wm.ts.taxrefund.bill.taxdeclare.dynamic.ChinaTaxLoginFormPlugin")
                .control("yem_step", Label.class).control("yem_account", TextEdit.class).control("yem_password", TextEdit.class)
                .control("yem_smscode", TextEdit.class).control("yem_role", ComboEdit.class)
                .control("yem_smsflex", Container.class).control("yem_sendcode", Button.class).open();
    }

    @Test
    public void firstStepAsksAccountAndPasswordAndAWrongPasswordIsRefused() {
        FormHost h = login();
        assertEquals("登录", h.<Label>control("yem_step").getText());
        assertTrue(h.<TextEdit>control("yem_account").isMustInput() && h.<TextEdit>control("yem_password").isMustInput());
        assertFalse(h.visible("yem_smsflex") || h.visible("yem_role"));
        h.setValue("yem_account", "91531165GY5XEGJ65").setValue("yem_password", "pw-2");
        h.invokeOperation("exec");
        // pw-2 differs from the gateway's pw-1, so the login is refused with code 9002 as a single
        // error message.
        assertEquals(Collections.singletonList("error: 登录失败：9002 账号或密码错误"), h.messages());
        assertEquals(null, h.pageCache().get("step"));
    }

    @Test
    public void smsIsNotRequestedAgainWithinTheMinute() {
        FormHost h = login();
        // Marks this page as having sent a code, so send_code answers with the 60-second notice
        // and keeps the SMS area hidden.
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("tr_sendsms").put("sent_" + h.getView().getPageId(), "1");
        h.invokeOperation("send_code");
        assertEquals(Collections.singletonList("success: 已发送，60秒之后可重新发送！"), h.messages());
        assertFalse(h.visible("yem_smsflex"));
    }

    @Test
    public void smsSentOnOneFormDoesNotHoldBackAnother() {
        // The first form logs in and sends a code; the second form has its own page id, so its own
        // send is not held back.
        FormHost first = login().setValue("yem_account", "91531165GY5XEGJ65").setValue("yem_password", "pw-1");
        first.invokeOperation("exec");
        first.invokeOperation("send_code");
        FormHost h = login();
        h.invokeOperation("send_code");
        assertEquals(Collections.singletonList("success: 已发送验证码！"), h.messages());
    }

    @Test
    public void sendingSmsShowsTheCodeFieldBeforeTheCall() {
        FormHost h = login();
        // Even without logging in first, sending a code moves the form to step 1: the prompt
        // label, a visible and required SMS field, and a disabled account field.
        h.invokeOperation("send_code");
        assertEquals("请输入短信验证码！", h.<Label>control("yem_step").getText());
        assertEquals("1", h.pageCache().get("step"));
        assertTrue(h.visible("yem_smsflex") && h.<TextEdit>control("yem_smscode").isMustInput());
        assertEquals(Boolean.FALSE, h.enabled("yem_account"));
    }

    @Test
    public void qrCodeIsShownUntilItIsScanned() {
        // Confirming with btnok before any scan leaves a picture path under
        // /images/qrCodeTemporary/ and one not-logged-in error.
        FormHost h = new FormHost("yem_ts_chinataxlogin_qr").plugins("yem.wm.ts.taxrefund.bill.taxdeclare.dynamic.ChinaTaxQrCodeLoginFormPlugin").open();
        h.invokeOperation("btnok");
        assertTrue(String.valueOf(h.value("yem_picture")).startsWith("/images/qrCodeTemporary/"));
        assertEquals(Collections.singletonList("error: 未登录！"), h.messages());
    }
}
