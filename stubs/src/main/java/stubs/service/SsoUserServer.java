// Stand-in for an outside service: the studio environment's SSO user service (issues sign-in tokens, answers the user behind one).
package stubs.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers from the data given to it:
 * {@code {"privateKey": "<RSA private key, PKCS#8, Base64>", "users": [{"account": "zhangsan", "phone": "13800138000",
 * "email": "zs@example.com", "nickname": "张三", "avatar": "a.png"}]}} (no privateKey: a fresh 1024-bit key pair).
 * <ul>
 * <li>POST /studio/environment/ssouser?token=... : the token is the sign-in text "account_time_port" encrypted with
 * the public key (Base64, in 117-byte blocks); it is decrypted with the private key and the user whose account is
 * the text's first part is answered: {code 200, data {phone, email, nickname, avatar}}; {code 404, msg} for an
 * unknown account, {code 401, msg} for a token it can't read.</li>
 * </ul>
 * {@link #token(String)} is the token the studio hands out for a sign-in text (encrypted with the private key, read
 * back with the public key), {@link #publicKey()} the public key (X.509, Base64).
 * Use: {@code SsoUserServer s = new SsoUserServer(data); String url = s.start(); ... s.stop();}
 */
public class SsoUserServer extends LocalServer {
    private static final int ENCRYPT_BLOCK = 117;
    private static final int DECRYPT_BLOCK = 128;

    private final PrivateKey privateKey;
    private final PublicKey publicKey;

    public SsoUserServer(JSONObject data) {
        super(data);
        try {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            String key = this.data.getString("privateKey");
            if (key == null || key.isEmpty()) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024);
                java.security.KeyPair pair = generator.generateKeyPair();
                privateKey = pair.getPrivate();
                publicKey = pair.getPublic();
            } else {
                privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(key)));
                RSAPrivateCrtKey crt = (RSAPrivateCrtKey) privateKey;
                publicKey = factory.generatePublic(new RSAPublicKeySpec(crt.getModulus(), crt.getPublicExponent()));
            }
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalArgumentException("bad privateKey", e);
        }
    }

    @Override
    protected void createContexts(HttpServer server) {
        server.createContext("/studio/environment/ssouser", json(this::user));
    }

    /** The public key (X.509, Base64) that reads the tokens this service hands out. */
    public String publicKey() {
        return Base64.getEncoder().encodeToString(publicKey.getEncoded());
    }

    /** The sign-in token of a text such as "zhangsan_20240601120000_8080": encrypted with the private key, Base64. */
    public String token(String text) {
        try {
            return Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE, privateKey,
                    text.getBytes(StandardCharsets.UTF_8), ENCRYPT_BLOCK));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized JSONObject user(HttpExchange ex) throws IOException {
        String q = ex.getRequestURI().getRawQuery();
        record(ex);
        ex.getRequestBody().transferTo(new ByteArrayOutputStream());
        if (!"POST".equals(ex.getRequestMethod())) {
            return fail(405, "请求方法不正确");
        }
        String token = query(q, "token");
        String text;
        try {
            text = new String(crypt(Cipher.DECRYPT_MODE, privateKey, Base64.getMimeDecoder().decode(token),
                    DECRYPT_BLOCK), StandardCharsets.UTF_8);
        } catch (RuntimeException | java.security.GeneralSecurityException e) {
            return fail(401, "token无效");
        }
        // 令牌内容：账号_时间_端口
        String account = text.split("_")[0];
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; users != null && i < users.size(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (account.equals(u.getString("account"))) {
                JSONObject d = new JSONObject(true);
                d.put("phone", u.getString("phone"));
                d.put("email", u.getString("email"));
                d.put("nickname", u.getString("nickname"));
                d.put("avatar", u.getString("avatar"));
                JSONObject r = new JSONObject(true);
                r.put("code", 200);
                r.put("data", d);
                r.put("msg", "");
                return r;
            }
        }
        return fail(404, "用户不存在");
    }

    /** RSA (PKCS#1) in blocks, as the studio and the host's SSO handler do. */
    private static byte[] crypt(int mode, java.security.Key key, byte[] in, int block)
            throws java.security.GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA");
        cipher.init(mode, key);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = 0; off < in.length; off += block) {
            byte[] b = cipher.doFinal(in, off, Math.min(block, in.length - off));
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }
}
