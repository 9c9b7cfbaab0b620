package yem.wm.conmmon.common;

import java.io.IOException;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * 发送HTTP请求
 */
public class HttpService {

	/**
	 * A single shared instance that holds no state; every call builds its own client.
	 */
	private static final HttpService service = new HttpService();
	private HttpService(){

	}
	public static HttpService getService(){
		return service;
	}

	/**
	 * 执行请求，由handler处理响应
	 *
	 * @param request 请求
	 * @param handler 响应处理
	 * @return handler的返回值
	 */
	public <T> T doExecuteByHttpClient(HttpUriRequest request, ResponseHandler<? extends T> handler) throws IOException {
		// The client consumes and releases the response after the handler has read it.
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			// The client is closed when the block exits, even if execute or the handler throws.
			return client.execute(request, handler);
		}
	}
}
