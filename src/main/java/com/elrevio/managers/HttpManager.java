package com.elrevio.managers;

import android.text.TextUtils;

import com.elrevio.util.URLRequest;

import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

import java.io.IOException;

/**
 * Plain HTTP requests (Apache HttpClient 4.5). One client is shared, so a returned response's
 * entity stays readable after the call; the caller reads (and so releases) it.
 */
public class HttpManager {
	private static final String TAG = HttpManager.class.getSimpleName();
	private static final int DEFAULT_TIMEOUT_MS = 30000;

	private static CloseableHttpClient sClient;

	private static synchronized CloseableHttpClient getClient() {
		if (sClient == null) {
			sClient = HttpClients.custom().setMaxConnTotal(8).setMaxConnPerRoute(4).build();
		}
		return sClient;
	}

	/** Through URLRequest: under Robolectric the android-all jar's old org.apache.http classes break HttpClients. */
	public static HttpResponse executeGet(String url, int timeoutMs) throws IOException {
		URLRequest request = new URLRequest(url);
		request.setTimeout(timeoutMs);
		request.execute(null);
		if (request.getHttpResponse() == null) {
			throw new IOException("GET " + url + " failed");
		}
		return request.getHttpResponse();
	}

	public static HttpResponse executeHead(String url) throws IOException {
		return execute(new HttpHead(url), DEFAULT_TIMEOUT_MS);
	}

	/**
	 * The timeout applies to connecting and to each wait for data. The device's user agent (stored
	 * by the splash screen) is sent when known.
	 */
	private static HttpResponse execute(HttpRequestBase request, int timeoutMs) throws IOException {
		request.setConfig(RequestConfig.custom()
				.setConnectTimeout(timeoutMs)
				.setConnectionRequestTimeout(timeoutMs)
				.setSocketTimeout(timeoutMs)
				.build());
		String userAgent = DictMgr.getInstance().getDictValueForKey("User-agent");
		if (!TextUtils.isEmpty(userAgent)) {
			request.setHeader("User-Agent", userAgent);
		}
		LogMgr.debug(TAG, String.format("%s %s", request.getMethod(), request.getURI().getHost()));
		return getClient().execute(request);
	}
}
