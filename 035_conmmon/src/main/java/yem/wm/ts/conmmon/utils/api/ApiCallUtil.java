/*
 * Sends HTTP calls to an external interface and handles what comes back. doRequest runs the
 * request on one shared client and parses the body as JSON. Callers can then check the "code"
 * field, verify the RSA signature over "content", and decrypt "content" with 3DES. The class also
 * builds request JSON from an object's @JSONField-annotated fields and Base64-encodes streamed
 * file data. All methods are static.
 */
package yem.wm.ts.conmmon.utils.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import yem.base.common.utils.YEM;
import yem.wm.ts.conmmon.webapi.constant.ErrorCodeEnum;

public class ApiCallUtil {

    /**
     * One client is built once and reused by every doRequest call.
     */
    private static final CloseableHttpClient httpClient = HttpClients.createDefault(); // httpClient实例
    private static final ObjectMapper objectMapper = new ObjectMapper(); // jackson对象映射器

    /**
     * 发送请求
     * @param request
     * @return JSONObject
     * @throws Exception
     */
    public static JSONObject doRequest(HttpUriRequest request) throws Exception {

        // 确保资源关闭
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            // 获取状态码
            int code = response.getStatusLine().getStatusCode();
            // Only exactly 200 passes; any other status, including 204, throws before the body is
            // read.
            if(code != 200){
                throw new RuntimeException("HTTP状态异常："+"HTTP"+code);
            }
            // The entity is read fully before try-with-resources closes the response; a body that
            // is not a JSON object makes parseObject throw.
            String jsonResponse = EntityUtils.toString(response.getEntity(),StandardCharsets.UTF_8);  // 显式指定UTF-8编码
            return JSONObject.parseObject(jsonResponse);
        }
    }

    /**
     * 验证请求状态码
     * @param jsonObject ，接口返回的json对象
     * @param ignore ，是否跳过验证
     * @return Boolean 是否验证通过
     */
    public static boolean verifyStatusCode(JSONObject jsonObject, boolean ignore) {
        if(ignore) return true;
        // A reply without a "code" key returns false instead of throwing, so callers must check
        // the result; a code other than "0000" throws with the ErrorCodeEnum message.
        if(jsonObject.containsKey("code")) {
            String code = jsonObject.getString("code");
            // 验证成功
            if("0000".equals(code)) return true;
            throw new RuntimeException("接口状态不成功，"+code+" "+ErrorCodeEnum.message(code));
        }
        return false;
    }

    /**
     * 验证接口返回报文签名
     * @param jsonObject ，接口返回的json对象
     * @return Boolean
     */
    public static boolean verifySign(JSONObject jsonObject) {
        if(jsonObject == null) return false;
        String sign = jsonObject.getString("sign");
        String content = jsonObject.getString("content");
        // The signature is checked over the "content" string exactly as received, with the public
        // key embedded here.
        return RSAUtil.verify(
                content,
                sign,
                "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQChX0zg3fiLVceLSgvGqIczm4jGywrDBEJxWkWAiXQipcNVDV/Wr/SUWuOYSgVESRXmDTPThY1+PpPh/AH/DrFLXnv4fZoraftkvaA0wmKV0pxnw8+uwt3WeAub/LGpatgA5+ZqgE+xTamP5nNPOTJwajLofdo5dlLWLE2KrM6dCQIDAQAB"
        );
    }

    /**
     * 解密接口响应报文内容
     * @param jsonObject 接口返回的json对象
     * @return Object，解密后的内容
     */
    public static Object decryptResponseContent(JSONObject jsonObject) {
        String content = jsonObject.getString("content");
        // If decryption gives an empty result, the whole original reply is returned instead of
        // decrypted data.
        String decryptContent = SecurityUtil.decrypt3DES("REPLACE_WITH_3DES_KEY_24", content);
        if(YEM.isEmpty(decryptContent)) return jsonObject;
        // JSON.parse may return a JSONObject, a JSONArray or a plain value, depending on the
        // decrypted text.
        return JSON.parse(decryptContent);
    }

    /**
     * 将成员信息转换成JSONObject给json
     * @param obj
     * @return JSONObject
     */
    public static JSONObject toJsonObject(Object obj){
        JSONObject jsonObject = new JSONObject();
        if(obj == null) return jsonObject;

        // 获取所有字段
        Field[] fields = obj.getClass().getDeclaredFields();

        for(Field field: fields){
            // 检查是否标注 @JSONField 注解
            if(field.isAnnotationPresent(JSONField.class)){
                field.setAccessible(true);
                try{
                    // 获取字段的值
                    Object value = field.get(obj);
                    // 添加到JSONObject
                    if(value != null){
                        // The key is the Java field name, not a name set in the annotation, and
                        // null values are left out.
                        jsonObject.put(field.getName(), value);
                    }
                }catch(IllegalAccessException e){
                    // A field that cannot be read is only printed and skipped, so the result
                    // silently lacks it.
                    e.printStackTrace();
                }
            }
        }
        return jsonObject;
    }

    /*
     * @param: inputStream 文件输入流
     * @return: base64字符串
     * @description: 将输入流文件内容转换成base64字符串
     */
    public static String convertToBase64(InputStream inputStream) throws IOException {
        // 1. 将输入流转换为字节数组
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192]; // 8KB缓冲区
        int bytesRead;
        // The stream is read to its end in 8 KB chunks and is not closed here. For example, a
        // 20,000-byte file may arrive as 8192, 8192 and 3616 bytes.
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            out.write(buffer, 0, bytesRead);
        }
        // All content is held in memory before encoding, and the Base64 text is about four thirds
        // that size.
        byte[] fileBytes = out.toByteArray();

        // 2. 使用Base64编码
        return Base64.getEncoder().encodeToString(fileBytes);
    }
}
