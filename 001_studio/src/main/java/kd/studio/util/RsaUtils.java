/*
 * Encrypts and decrypts UTF-8 text with RSA under a public key given as Base64 text of an X.509
 * encoding, which getPublicKey decodes on each call. Text longer than one RSA block is split:
 * encrypt passes the UTF-8 bytes to doFinal in 117-byte slices, joins the output blocks and
 * Base64-encodes them, while decrypt Base64-decodes, passes 128-byte slices and decodes the joined
 * result as UTF-8.
 */
package kd.studio.util;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.apache.commons.codec.binary.Base64;

public class RsaUtils {
    /**
     * 128 − 11: PKCS#1 v1.5 padding takes 11 bytes of a 1024-bit key's 128-byte block.
     */
    private static final int MAX_ENCRYPT_BLOCK = 117;
    private static final int MAX_DECRYPT_BLOCK = 128;

    private static final String KEY_ALGORITHM = "RSA";

    public static String publicDecrypt(String data, String key) throws Exception {
        return decrypt(data, getPublicKey(key));
    }

    /**
     * Decrypting with a public key recovers data that the matching private key encrypted; for
     * example, 256 decoded bytes take two doFinal calls, at offsets 0 and 128.
     */
    private static String decrypt(String cipherText, Key publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance(KEY_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, publicKey);
        byte[] encryptedData = Base64.decodeBase64(cipherText);
        int inputLen = encryptedData.length;
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            int offSet = 0;
            byte[] cache;
            int i = 0;
            // 对数据分段解密
            while (inputLen - offSet > 0) {
                if (inputLen - offSet > MAX_DECRYPT_BLOCK) {
                    cache = cipher.doFinal(encryptedData, offSet, MAX_DECRYPT_BLOCK);
                } else {
                    cache = cipher.doFinal(encryptedData, offSet, inputLen - offSet);
                }
                out.write(cache, 0, cache.length);
                i++;
                offSet = i * MAX_DECRYPT_BLOCK;
            }
            byte[] decryptedData = out.toByteArray();
            // Decoding only after all blocks are joined keeps a multi-byte character intact when
            // it spans two blocks.
            return new String(decryptedData, "UTF-8");
        }

    }

    public static String publicEncrypt(String data, String key) throws Exception {
        return encrypt(data, getPublicKey(key));
    }

    private static String encrypt(String data, Key publicKey) throws Exception {
        Cipher cipher = Cipher.getInstance(KEY_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // Limits count UTF-8 bytes, not characters: 300 bytes are cut into 117, 117 and 66, giving
        // three 128-byte blocks, 384 bytes before Base64.
        int inputLen = data.getBytes("UTF-8").length;
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            int offSet = 0;
            byte[] cache;
            int i = 0;
            // 对数据分段加密
            while (inputLen - offSet > 0) {
                if (inputLen - offSet > MAX_ENCRYPT_BLOCK) {
                    cache = cipher.doFinal(data.getBytes("UTF-8"), offSet, MAX_ENCRYPT_BLOCK);
                } else {
                    cache = cipher.doFinal(data.getBytes("UTF-8"), offSet, inputLen - offSet);
                }
                out.write(cache, 0, cache.length);
                i++;
                offSet = i * MAX_ENCRYPT_BLOCK;
            }
            byte[] encryptedData = out.toByteArray();
            return Base64.encodeBase64String(encryptedData);
        }
    }

    private static Key getPublicKey(String key) throws Exception {
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        byte[] decodedKey = Base64.decodeBase64(key.getBytes("UTF-8"));
        X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(decodedKey);
        return keyFactory.generatePublic(x509EncodedKeySpec);
    }
}
