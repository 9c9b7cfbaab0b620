/*
 * Sends a JSON object as the UTF-8 body of an HTTP POST and returns the response body as text. A
 * new client is created and closed on every call. Any exception is printed and swallowed, so
 * callers get null both on failure and when the response has no entity.
 */
package yem.wm.cs.trade.common;

import com.alibaba.fastjson.JSONObject;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpPostUtil {

    /**
     * 封装的post方法请求
     * @param url 请求地址
     * @param params 请求参数
     * @return 响应内容，失败时为null
     */
    public static String sendPost(String url, JSONObject params){
        String result = null;
        // 创建默认的httpClient实例.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPost httpPost = new HttpPost(url);
            //构建消息实体
            StringEntity entity = new StringEntity(params.toJSONString(), "UTF-8");
            entity.setContentEncoding("UTF-8");
            //发送json数据需要设置contentType
            entity.setContentType("application/json");
            httpPost.setEntity(entity);
            // The body is read inside this block because the response, and then the client, are
            // closed when their try blocks end.
            try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
                HttpEntity responseEntity = response.getEntity();
                if(null != responseEntity){
                    //返回请求结果
                    result = EntityUtils.toString(responseEntity, "UTF-8");
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }
}
