/*
 * Uploads one file, with optional text fields, as a multipart POST and returns the url field from
 * the JSON reply. A single eagerly created instance is reached through getService. postFile sets
 * the headers, builds the body with getMutipartEntry and hands the request to HttpService together
 * with a handler that parses the response.
 */
package yem.wm.conmmon.common;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;

public class FileUploadService {

	private static final FileUploadService service = new FileUploadService();
	private FileUploadService(){
		
	}
	public static FileUploadService getService(){
		return service;
	}
	
	/**
	 * The same boundary goes into both the Content-Type header and the MultipartEntity, so the
	 * header describes the body that is actually written. Changing one without the other leaves
	 * the parts unparseable by the receiver.
	 */
	private static final String BOUNDARY = "----WebKitFormBoundaryBHp47SjGMxpHX0X6--"; 
	
	public String postFile(String url, Map<String, Object> param, File file,String accessToken) throws Exception{
		final HttpPost httppost = new HttpPost(url);
		httppost.addHeader("api", "true");
		httppost.addHeader("accessToken", accessToken);
		httppost.addHeader("Content-Type","multipart/form-data; boundary="+BOUNDARY);
		
		MultipartEntity entry = getMutipartEntry(param, file);
		
		httppost.setEntity(entry);
		// The handler reads the body as UTF-8 and returns json.getString("url"), which is null
		// when the reply has no url key.
		return HttpService.getService().doExecuteByHttpClient(httppost, new ResponseHandler<String>() {

			@Override
			public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
				HttpEntity entity = response.getEntity();
				String rtn = EntityUtils.toString(entity, "UTF-8");
				JSONObject json = JSONObject.parseObject(rtn);
				return json.getString("url");
			}
		});
	}
	
	/**
	 * A null file is rejected with IllegalArgumentException before anything is built. The file
	 * goes into a part named file and carries its own file name.
	 */
	private MultipartEntity getMutipartEntry(Map<String, Object> param, File file)
			throws UnsupportedEncodingException, FileNotFoundException {
		if(file == null){
			throw new IllegalArgumentException("文件不能为空");
		}
		
		MultipartEntity multipartEntity  = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, BOUNDARY, Charset.forName("UTF-8"));
		multipartEntity.addPart("file", new InputStreamBody(new FileInputStream(file),file.getName()));
		if(param != null){
			Iterator<String> iterator = param.keySet().iterator();
			while(iterator.hasNext()){
				String key = iterator.next();
				// Each parameter value is cast to String, so a value of any other type fails with
				// ClassCastException. A null param map adds only the file part.
				FormBodyPart field = new FormBodyPart(key, new StringBody((String)param.get(key)));
				multipartEntity.addPart(field);
			}
		}
		return multipartEntity;
	}
}
