/*
 * Produces and checks SHA256withRSA signatures over the UTF-8 bytes of a text, with keys and
 * signatures passed as Base64 strings. getSignatureContent builds the text to sign: parameters
 * sorted by name and joined as key=value pairs. sign and verify only agree when both sides rebuild
 * the same content string from the same parameters.
 */
package yem.wm.ts.conmmon.utils.api;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;

/**
 * RSA签名、验签工具
 */
public class RSAUtil {

    private static final String KEY_ALGORITHM = "RSA";

    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

    /**
     * 私钥签名
     * @param content 待签名内容
     * @param privateKey 私钥字符串（PKCS#8，Base64）
     * @return String 签名（Base64）
     */
    public static String sign(String content, String privateKey) {
        try {
            // The private key must be PKCS#8 DER in standard Base64; any other encoding fails in
            // decode or generatePrivate and surfaces as the RuntimeException below.
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey));
            PrivateKey key = KeyFactory.getInstance(KEY_ALGORITHM).generatePrivate(keySpec);
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initSign(key);
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            throw new RuntimeException("RSA签名失败：" + e.getMessage(), e);
        }
    }

    /**
     * 公钥验签
     * @param content 签名内容
     * @param sign 签名（Base64）
     * @param publicKey 公钥字符串（X.509，Base64）
     * @return boolean 是否验证通过
     */
    public static boolean verify(String content, String sign, String publicKey) {
        try {
            // The public key must be X.509 DER in Base64; a well-formed signature that does not
            // match returns false, while bad Base64 or a bad key throws.
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey));
            PublicKey key = KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(keySpec);
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initVerify(key);
            signature.update(content.getBytes(StandardCharsets.UTF_8));
            return signature.verify(Base64.getDecoder().decode(sign));
        } catch (Exception e) {
            throw new RuntimeException("RSA验签失败：" + e.getMessage(), e);
        }
    }

    /**
     * 构建待签名内容：按参数名升序，拼成 key1=value1&key2=value2
     * @param json 参与签名的参数
     * @return String
     */
    public static String getSignatureContent(JSONObject json) {
        StringBuilder sb = new StringBuilder();
        // TreeMap sorts names in String order, where capitals come before lower case: content,
        // signType, timestamp gives content=c&signType=RSA&timestamp=t. Values are appended by
        // their string form, a null value as the text null, and an empty object gives an empty
        // string.
        for (Map.Entry<String, Object> entry : new TreeMap<>(json).entrySet()) {
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return sb.toString();
    }
}
