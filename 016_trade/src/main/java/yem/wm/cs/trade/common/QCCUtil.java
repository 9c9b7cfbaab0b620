/*
 * Calls the QCC HTTP API with GET requests, each signed with its own token, logs every call as a
 * yem_invokelog record, and unpacks the reply. getRsData drives the usual path. queryQcc builds
 * the request through constructorUri, which adds the Token and Timespan headers from
 * getQccHeaders. queryQcc then parses the JSON, saves the log and returns the reply.
 * parseJsonCommon then rejects any Status other than "200".
 */
package yem.wm.cs.trade.common;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.kingdee.bos.framework.core.exception.BizException;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class QCCUtil {
	/**
	 * 企查查工具类
	 */
	
	final static String KEY = "YOUR_QCC_KEY";
	final static String SECRET_KEY = "YOUR_QCC_SECRET_KEY";
	final static String QCC_URL = "https://api.qichacha.com";

	/**
	 * 企查查密钥
	 * @return header的密钥
	 */
	public static Map<String, String> getQccHeaders() {
		// Timespan is in whole seconds, and the same value feeds both the token and its header, so
		// the two always agree.
		String timeSpan = String.valueOf(System.currentTimeMillis() / 1000);
		// The token is the uppercase hex MD5 of KEY, timespan and SECRET_KEY joined in that order.
		String TOKEN = DigestUtils.md5Hex(KEY.concat(timeSpan).concat(SECRET_KEY)).toUpperCase();
		HashMap<String, String> headers = new HashMap<>();
		headers.put("Token",TOKEN);
		headers.put("Timespan",timeSpan);
		return headers;
	}
	
	/**
	 * 请求企查查查询
	 * @param file  接口enum
	 * @param uri   请求地址
	 * @param param 请求参数
	 * @return 接口返回整体信息
	 */
	public static JSONObject queryQcc(String file, String uri, Map<String, String> param){
		String jsonString = "";
		// 发送请求，企查查地址取自系统属性 yem.qcc.url（默认 https://api.qichacha.com）
		HttpGet request = constructorUri(uri.replace(QCC_URL, System.getProperty("yem.qcc.url", QCC_URL)), param);
		// Transport errors become BizException, so no log record is written for a call that got no
		// reply.
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse rp = client.execute(request)) {
			jsonString = EntityUtils.toString(rp.getEntity(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new BizException("调用接口失败", e);
		}
		// Parsing comes before the log is built, because the log records Status and Message taken
		// from the parsed reply.
		JSONObject data = JSON.parseObject(jsonString);
		DynamicObject invokeLog = BusinessDataServiceHelper.newDynamicObject("yem_invokelog");
		invokeLog.set("yem_desc", UriInfo.getTitleByUri(uri));
		invokeLog.set("yem_uri", uri);
		invokeLog.set("yem_keyword", param.get("keyword"));
		invokeLog.set("yem_status",data.get("Status"));
		invokeLog.set("yem_message", data.get("Message"));
		invokeLog.set("creator", UserServiceHelper.getCurrentUserId());
		invokeLog.set("createtime", System.currentTimeMillis());
		// Only the first 2000 characters of the raw reply are stored in the log; the returned
		// object is parsed from the full text.
		if(jsonString.length()>2000){
			jsonString=jsonString.substring(0,2000);
		}
		invokeLog.set( "yem_source",jsonString);
		// Success means Status equals 200; a missing Status reads as 0 and is logged as a failure.
		invokeLog.set( "yem_issucceed", data.getIntValue("Status")==200);
		// The log is saved for every parsed reply, successful or not, before any caller checks the
		// status.
		SaveServiceHelper.save(new DynamicObject[]{invokeLog});
		return data;
	}


	/**
	 * 企查查构造
	 * @param baseUrl 基础地址
	 * @param rqParam 请求参数
	 * @return 带鉴权头与完整地址的请求
	 */
	private static HttpGet constructorUri(String baseUrl, Map<String, String> rqParam){
		// The request starts without a URI; the URI is set once the query string has been built.
		HttpGet reqHeader = new HttpGet();
		Map<String, String> headers = getQccHeaders();
		reqHeader.setHeader("Token", headers.get("Token"));
		reqHeader.setHeader("Timespan", headers.get("Timespan"));

		// 构造URL
		String queryString = rqParam.entrySet().stream()
				.map(entry -> URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8) + "="
						+ URLEncoder.encode(String.valueOf(entry.getValue()), StandardCharsets.UTF_8))
				.collect(Collectors.joining("&"));
		// Keys and values are URL-encoded; an existing query string gets "&" rather than a second "?".
		String fullUrl = baseUrl + (baseUrl.contains("?") ? "&" : "?") + queryString;
		reqHeader.setURI(URI.create(fullUrl));

		return reqHeader;
	}

	/**
	 * Json公共部分 - 返回状态200
	 * @param rp 接口返回信息
	 */
	public static void parseJsonCommon(JSONObject rp) {
		String status = rp.getString("Status");
		// Status is compared as text, so "200" passes and any other value, for example "201",
		// throws.
		if (!status.equals("200")) {
			throw new BizException("调用接口失败");
		}
	}

	/**
	 * Returns a map with the raw reply under "rp". An array Result adds "rs" and "page". An object
	 * Result adds "rs", "data" (its Data field) and "page", unless VerifyResult is present and
	 * equal to 0. The file argument is only forwarded to queryQcc.
	 */
	public static HashMap<Object, Object> getRsData(String file, HashMap<String, String> req, String uri){
		HashMap<Object, Object> map = new HashMap<>();
		// The call is logged inside queryQcc before parseJsonCommon can throw on a non-200 Status.
		JSONObject rp = QCCUtil.queryQcc(file, uri, req);
		map.put("rp", rp);
		QCCUtil.parseJsonCommon(rp);
		Object rs = rp.get("Result");
		if (rs instanceof JSONArray) {
			map.put("rs", rs);
			Object page = rp.get("Paging");
			map.put("page", page);
		} else {
			JSONObject rs1 = rp.getJSONObject("Result");
			int verifyResult = rs1.getIntValue("VerifyResult");
			// Example: a VerifyResult of 1, or no VerifyResult at all, keeps the result; a
			// VerifyResult of 0 leaves only "rp" in the map.
			if (verifyResult != 0 || rs1.get("VerifyResult") == null) {
				map.put("rs", rs1);
				Object data = rs1.get("Data");
				map.put("data", data);
				Object page = rp.get("Paging");
				map.put("page", page);
			}
		}
		return map;
	}

	/**
	 * Creates a new, unsaved object of newEntity and fills its number and name from the
	 * yem_cs_businessinfo record whose name equals companyName.
	 */
	public static DynamicObject setCommonFiled(String newEntity, String companyName){
		DynamicObject certificateInfo = BusinessDataServiceHelper.newDynamicObject(newEntity);
		//维护点击名称查询到公司信息
		QFilter[] qfByName = new QFilter[] { new QFilter("name", "=", companyName) };
		DynamicObject businessInfo = BusinessDataServiceHelper.loadSingle("yem_cs_businessinfo", qfByName);
		certificateInfo.set("number", businessInfo.getString("number"));
		certificateInfo.set("name", businessInfo.getString("name"));
		return certificateInfo;
	}
}
