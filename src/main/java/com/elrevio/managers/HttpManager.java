package com.elrevio.managers;

import android.text.TextUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Plain HTTP requests. They go through java.net.HttpURLConnection, and the answer comes back as an
 * org.apache.http.HttpResponse (status line, headers, and for GET the body as a stream the
 * caller reads and closes).
 */
public class HttpManager {
	private static final String TAG = HttpManager.class.getSimpleName();
	private static final int DEFAULT_TIMEOUT_MS = 30000;

	public static HttpResponse executeGet(String url, int timeoutMs) throws IOException {
		return execute("GET", url, timeoutMs);
	}

	public static HttpResponse executeHead(String url) throws IOException {
		return execute("HEAD", url, DEFAULT_TIMEOUT_MS);
	}

	/**
	 * The timeout applies to connecting and to each wait for data. The device's user agent (stored
	 * by the splash screen) is sent when known. An error status still gives a response, with the
	 * error body as its content.
	 */
	private static HttpResponse execute(String method, String url, int timeoutMs) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setRequestMethod(method);
		conn.setConnectTimeout(timeoutMs);
		conn.setReadTimeout(timeoutMs);
		String userAgent = DictMgr.getInstance().getDictValueForKey("User-agent");
		if (!TextUtils.isEmpty(userAgent)) {
			conn.setRequestProperty("User-Agent", userAgent);
		}
		LogMgr.debug(TAG, String.format("%s %s", method, conn.getURL().getHost()));

		int status = conn.getResponseCode();
		String reason = conn.getResponseMessage();
		BasicHttpResponse response = new BasicHttpResponse(
				new BasicStatusLine(HttpVersion.HTTP_1_1, status, reason == null ? "" : reason));
		for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
			if (header.getKey() != null) {
				for (String value : header.getValue()) {
					response.addHeader(header.getKey(), value);
				}
			}
		}
		if ("HEAD".equals(method)) {
			conn.disconnect();
		} else {
			InputStream body = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (body != null) {
				InputStreamEntity entity = new InputStreamEntity(body, conn.getContentLengthLong());
				if (conn.getContentType() != null) {
					entity.setContentType(conn.getContentType());
				}
				response.setEntity(entity);
			}
		}
		return response;
	}
}
