/*
 * Encrypts and decrypts UTF-8 text with Triple DES in ECB mode with PKCS5 padding, carrying the
 * ciphertext as Base64. Both methods derive the key the same way from the key string, so a text
 * only decrypts with the key string it was encrypted with.
 */
package yem.wm.ts.conmmon.utils.api;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;

import yem.base.common.utils.YEM;

/**
 * 3DES加密、解密工具
 */
public class SecurityUtil {

    private static final String KEY_ALGORITHM = "DESede";

    private static final String CIPHER_ALGORITHM = "DESede/ECB/PKCS5Padding";

    /**
     * 3DES加密
     * @param key 密钥（24位）
     * @param data 明文
     * @return String 密文（Base64）
     */
    public static String encrypt3DES(String key, String data) {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(key));
            // Padding makes the ciphertext a multiple of 8 bytes; a null key or data fails inside
            // the try and is rethrown as RuntimeException.
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(encrypted);
        } catch (Exception e) {
            throw new RuntimeException("3DES加密失败：" + e.getMessage(), e);
        }
    }

    /**
     * 3DES解密
     * @param key 密钥（24位）
     * @param data 密文（Base64）
     * @return String 明文，密文为空时返回null
     */
    public static String decrypt3DES(String key, String data) {
        // Input that YEM.isEmpty treats as empty returns null before any key is built.
        if (YEM.isEmpty(data)) return null;
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, secretKey(key));
            byte[] decrypted = cipher.doFinal(Base64.getDecoder().decode(data));
            return new String(decrypted, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException("3DES解密失败：" + e.getMessage(), e);
        }
    }

    private static SecretKey secretKey(String key) throws Exception {
        // DESedeKeySpec takes the first 24 bytes of the UTF-8 key and throws on fewer; a non-ASCII
        // character counts as more than one byte.
        DESedeKeySpec keySpec = new DESedeKeySpec(key.getBytes(StandardCharsets.UTF_8));
        return SecretKeyFactory.getInstance(KEY_ALGORITHM).generateSecret(keySpec);
    }
}
