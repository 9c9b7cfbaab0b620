/*
 * Runs a local stub gateway seeded with a generated RSA public key, a 3DES key and one tax-rate
 * record, and sends it HTTP posts through ApiCallUtil. One test lets the request path sign and
 * encrypt from system properties. The others build the envelope by hand with post, signing with
 * the matching private key or with an unrelated one. They check how verifyStatusCode and
 * decryptResponseContent treat a success and a refusal.
 */
package yem.wm.ts.conmmon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import stubs.service.TaxRefundGatewayServer;
import yem.wm.ts.conmmon.utils.api.ApiCallUtil;
import yem.wm.ts.conmmon.utils.api.RSAUtil;
import yem.wm.ts.conmmon.utils.api.SecurityUtil;
import yem.wm.ts.conmmon.webapi.constant.RequestEntity;

/**
 * 网关报文：请求用设置中的企业密钥签名、加密；网关应答按状态码校验、content 解密（无 content 时原样返回）。
 * 密钥对和3DES密钥均由测试自造（非产品密钥）。
 */
public class GatewayResponseTest {
    /**
     * Exactly 24 characters, the length DESedeKeySpec needs; the same key is used for requests and
     * given to the gateway.
     */
    private static final String TEST_3DES = "w035-test-3des-key-24chr";
    private TaxRefundGatewayServer gateway;
    private String url;
    private KeyPair keys;

    @Before
    public void setUp() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        // A fresh pair per test; the gateway only knows this pair's public half.
        g.initialize(1024);
        keys = g.generateKeyPair();
        JSONObject data = JSON.parseObject("{\"creditCode\": \"000000000000000000\", \"key3des\": \"" + TEST_3DES + "\","
                + " \"responseKey3des\": \"REPLACE_WITH_3DES_KEY_24\", \"rates\": [{\"spdm\": \"8501109990\", \"tsl\": 13, \"zssl\": 13}]}");
        data.put("publicKey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        gateway = new TaxRefundGatewayServer(data);
        // start returns the stub's base address; the path carries the same credit code as the
        // gateway data.
        url = gateway.start() + "/qst/enterprise/000000000000000000/tslwk";
    }

    @After
    public void tearDown() {
        gateway.stop();
        // The properties are process-wide, so they are cleared after each test to keep them out of
        // the next.
        System.clearProperty("yem.ts.gateway.password3des");
        System.clearProperty("yem.ts.gateway.privatekey");
    }

    /** A request envelope signed with the given key. */
    private HttpPost post(JSONObject payload, KeyPair signer) {
        // The payload is encrypted first; the signature then covers the Base64 ciphertext, sign
        // type and timestamp in getSignatureContent order.
        String content = SecurityUtil.encrypt3DES(TEST_3DES, payload.toJSONString());
        JSONObject signed = new JSONObject();
        signed.put("content", content);
        signed.put("signType", "RSA");
        signed.put("timestamp", "2024-06-03 10:15:00");
        String sign = RSAUtil.sign(RSAUtil.getSignatureContent(signed),
                Base64.getEncoder().encodeToString(signer.getPrivate().getEncoded()));
        HttpPost post = new HttpPost(url);
        // The envelope carries the same timestamp and content that were signed, so only the key
        // decides whether the signature holds.
        post.setEntity(new StringEntity(new RequestEntity(sign, "RSA", "2024-06-03 10:15:00", content).jsonString(), StandardCharsets.UTF_8));
        return post;
    }

    @Test
    public void requestIsEncryptedAndSignedWithTheKeysOfTheSettings() throws Exception {
        System.setProperty("yem.ts.gateway.password3des", TEST_3DES);
        System.setProperty("yem.ts.gateway.privatekey", Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()));
        HttpPost post = new HttpPost(url);
        // Only the payload is given here, so the encryption and signature must come from the two
        // properties set above.
        post.setEntity(new StringEntity(new RequestEntity(JSON.parseObject("{\"code\": \"8501109990\"}")).jsonString(), StandardCharsets.UTF_8));
        assertTrue(ApiCallUtil.verifyStatusCode(ApiCallUtil.doRequest(post), false));
    }

    @Test
    public void successfulAnswerIsCheckedAndItsContentDecrypted() throws Exception {
        // Two codes are asked for but the gateway holds a rate for only 8501109990, so one record
        // comes back.
        JSONObject response = ApiCallUtil.doRequest(post(JSON.parseObject("{\"code\": \"8501109990,8504401400\"}"), keys));
        assertTrue(ApiCallUtil.verifyStatusCode(response, false));
        JSONObject content = (JSONObject) ApiCallUtil.decryptResponseContent(response);
        assertEquals(1, content.getJSONArray("records").size());
        assertEquals("8501109990", content.getJSONArray("records").getJSONObject(0).getString("spdm"));
    }

    @Test
    public void failedAnswerHasNoContentAndItsCodeIsRefused() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        // Signed with an unrelated key pair, so the gateway cannot verify the signature.
        JSONObject response = ApiCallUtil.doRequest(post(JSON.parseObject("{\"code\": \"8501109990\"}"), g.generateKeyPair()));
        // A refusal carries no content, and the same response object is handed back.
        assertSame(response, ApiCallUtil.decryptResponseContent(response));
        RuntimeException e = assertThrows(RuntimeException.class, () -> ApiCallUtil.verifyStatusCode(response, false));
        assertEquals("接口状态不成功，9001 验签失败", e.getMessage());
        // With the second argument true the same refusal yields true instead of an exception; an
        // empty response with false yields false.
        assertTrue(ApiCallUtil.verifyStatusCode(response, true));
        assertFalse(ApiCallUtil.verifyStatusCode(new JSONObject(), false));
    }
}
