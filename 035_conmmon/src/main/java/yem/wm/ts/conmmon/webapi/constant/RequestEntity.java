/*
 * Builds the signed, encrypted envelope sent to the gateway and serializes it to JSON. The
 * JSONObject constructor 3DES-encrypts the payload, sets the signature type and current time, then
 * RSA-signs those three values; jsonString writes out whichever annotated fields are set.
 */
package yem.wm.ts.conmmon.webapi.constant;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.lang.reflect.Field;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import yem.wm.ts.conmmon.utils.api.RSAUtil;
import yem.wm.ts.conmmon.utils.api.SecurityUtil;
import yem.wm.ts.conmmon.webapi.conmmon.AppflgConstant;

public class RequestEntity {
    @JSONField
    private String sign;

    @JSONField
    private String signType;

    @JSONField
    private String timestamp;

    @JSONField
    private String content;

    private static final DateTimeFormatter FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");


    public RequestEntity() {
    }

    public RequestEntity(String sign, String signType, String timestamp, String content) {
        this.sign = sign;
        this.signType = signType;
        this.timestamp = timestamp;
        this.content = content;
    }

    public RequestEntity(JSONObject content) {
        // Encryption comes first because the signature below is computed over this ciphertext; the
        // key is read from yem.ts.gateway.password3des on each call, falling back to
        // AppflgConstant.PASSWORD_3DES.
        this.content = SecurityUtil.encrypt3DES(System.getProperty("yem.ts.gateway.password3des", AppflgConstant.PASSWORD_3DES), content.toJSONString());
        this.signType = "RSA"; // 签名方式
        // Uses the JVM's default zone, and the text carries no zone or offset.
        this.timestamp = LocalDateTime.now().format(FORMATTER);
        // sign itself is left out of the signed object; content, signType and timestamp must all
        // be assigned before this point.
        JSONObject json = new JSONObject();
        json.put("content", this.content);
        json.put("signType", this.signType);
        json.put("timestamp", this.timestamp);
        this.sign = RSAUtil.sign(RSAUtil.getSignatureContent(json), System.getProperty("yem.ts.gateway.privatekey", AppflgConstant.PRIVATE_KEY_STRING)); //私钥签名
    }

    /**
     * 将带 @JSONField 注解的非空字段序列化为 JSON 字符串
     *
     * @return JSON 字符串
     */
    public String jsonString() {
        JSONObject jsonObject = new JSONObject();

        // 通过反射获取类中所有字段
        Field[] fields = this.getClass().getDeclaredFields();

        // Only the four annotated instance fields qualify; FORMATTER has no @JSONField, and null
        // fields, as after the no-arg constructor, are left out.
        for (Field field : fields) {
            // 检查字段是否有 @JSONField 注解
            if (field.isAnnotationPresent(JSONField.class)) {
                field.setAccessible(true);  // 设置字段可访问

                try {
                    // 获取字段的值并将其放入 JSONObject 中
                    Object value = field.get(this);
                    if (value != null) {
                        jsonObject.put(field.getName(), value);
                    }
                } catch (IllegalAccessException e) {
                    // The field is skipped and serialization continues.
                    e.printStackTrace();
                }
            }
        }
        return jsonObject.toJSONString();
    }

    public String getSign() {
        return sign;
    }

    public String getSignType() {
        return signType;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getContent() {
        return content;
    }
}
