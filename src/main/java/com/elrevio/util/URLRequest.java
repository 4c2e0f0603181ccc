package com.elrevio.util;

import android.os.Handler;
import android.os.Looper;

import android.text.TextUtils;

import com.elrevio.managers.DictMgr;
import com.elrevio.managers.LogMgr;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/**
 * One HTTP GET (java.net.HttpURLConnection; the answer is kept as an org.apache.http
 * HttpResponse), run off the calling thread, reporting to a URLRequestDelegate.
 * <p>
 * start() reports on the main thread; startInBackground() reports on the request's own thread.
 * The body is read as text (finishWithData) unless a destination file was set, in which case it
 * is saved there (finishWithFile) when the status is 2xx. Either delegate may be null, when
 * nobody needs the outcome.
 */
public class URLRequest {

	private static final String TAG = URLRequest.class.getSimpleName();

	public static final int DEFAULT_TIMEOUT_MS = 30000;

	private final String mUrlString;
	private URL mUrl;
	private int mTimeoutMs = DEFAULT_TIMEOUT_MS;
	private String mDestinationPath;
	private volatile HttpResponse mHttpResponse;

	public URLRequest(String url) {
		mUrlString = (url == null) ? "" : url.trim();
		try {
			URL parsed = new URL(mUrlString);
			String protocol = parsed.getProtocol();
			mUrl = ("http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol)) ? parsed : null;
		} catch (MalformedURLException e) {
			mUrl = null;
		}
	}

	/**
	 * The URL as given (trimmed; "" for null).
	 */
	public String getUrl() {
		return mUrlString;
	}

	/**
	 * The server's response once it answered, else null.
	 */
	public HttpResponse getHttpResponse() {
		return mHttpResponse;
	}

	public int getStatusCode() {
		HttpResponse response = mHttpResponse;
		return (response == null) ? 0 : response.getStatusLine().getStatusCode();
	}

	/**
	 * Saves the body to this file instead of handing it over as text.
	 */
	public void setDestinationPath(String path) {
		mDestinationPath = path;
	}

	/**
	 * Runs the request on its own thread and reports to the delegate on the main thread.
	 */
	public void start(final URLRequestDelegate delegate) {
		Looper main = Looper.getMainLooper();
		final Handler handler = (main != null) ? new Handler(main) : null;
		startThread(delegate, handler);
	}

	/**
	 * Runs the request on its own thread and reports to the delegate on that thread.
	 */
	public void startInBackground(final URLRequestDelegate delegate) {
		startThread(delegate, null);
	}

	private void startThread(final URLRequestDelegate delegate, final Handler handler) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				execute(delegate, handler);
			}
		}, "URLRequest");
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Runs the request on the calling thread (not the main thread) and reports there.
	 */
	public void execute(URLRequestDelegate delegate) {
		execute(delegate, null);
	}

	private void execute(final URLRequestDelegate delegate, Handler handler) {
		try {
			if (mUrl == null) {
				report(handler, delegate, null, null, "Invalid URL: " + mUrlString);
				return;
			}
			LogMgr.debug(TAG, String.format("GET %s", mUrlString));
			byte[] body = get();
			int status = getStatusCode();
			if (mDestinationPath != null && status >= 200 && status < 300) {
				saveTo(body, mDestinationPath);
				report(handler, delegate, null, mDestinationPath, null);
			} else {
				report(handler, delegate, new StringBuilder(new String(body, getCharset())), null, null);
			}
		} catch (Throwable e) {
			LogMgr.warn(TAG, String.format("GET %s failed: %s", mUrlString, e));
			String msg = e.getMessage();
			report(handler, delegate, null, null, msg == null ? e.getClass().getSimpleName() : msg);
		}
	}

	/**
	 * Sends the GET (following redirects), keeps the answer as an HttpResponse and returns its
	 * body. The device's user agent (stored by the splash screen) is sent when known.
	 */
	private byte[] get() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) mUrl.openConnection();
		try {
			conn.setConnectTimeout(mTimeoutMs);
			conn.setReadTimeout(mTimeoutMs);
			conn.setInstanceFollowRedirects(true);
			conn.setRequestMethod("GET");
			String userAgent = DictMgr.getInstance().getDictValueForKey("User-agent");
			if (!TextUtils.isEmpty(userAgent)) {
				conn.setRequestProperty("User-Agent", userAgent);
			}
			int status = conn.getResponseCode();
			String reason = conn.getResponseMessage();
			InputStream in = (status >= 400) ? conn.getErrorStream() : conn.getInputStream();
			byte[] body = readAll(in);

			BasicHttpResponse response = new BasicHttpResponse(
					new BasicStatusLine(HttpVersion.HTTP_1_1, status, reason == null ? "" : reason));
			for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
				if (header.getKey() == null) {
					continue; // the status line
				}
				for (String value : header.getValue()) {
					response.addHeader(header.getKey(), value);
				}
			}
			ByteArrayEntity entity = new ByteArrayEntity(body);
			String contentType = conn.getContentType();
			if (contentType != null) {
				entity.setContentType(contentType);
			}
			response.setEntity(entity);
			mHttpResponse = response;
			return body;
		} finally {
			conn.disconnect();
		}
	}

	private String getCharset() {
		HttpResponse response = mHttpResponse;
		if (response != null && response.getEntity() != null && response.getEntity().getContentType() != null) {
			String type = response.getEntity().getContentType().getValue();
			int i = type.toLowerCase(java.util.Locale.US).indexOf("charset=");
			if (i >= 0) {
				String cs = type.substring(i + 8).trim();
				int semi = cs.indexOf(';');
				if (semi >= 0) {
					cs = cs.substring(0, semi).trim();
				}
				cs = cs.replace("\"", "");
				try {
					if (Charset.isSupported(cs)) {
						return cs;
					}
				} catch (Exception ignore) {
					// unknown charset name
				}
			}
		}
		return "UTF-8";
	}

	/**
	 * The stream's bytes to its end (none for null); the stream is closed.
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		if (in == null) {
			return new byte[0];
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			try {
				in.close();
			} catch (Exception ignore) {
			}
		}
	}

	private static void saveTo(byte[] body, String path) throws IOException {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(body);
		} finally {
			out.close();
		}
	}

	private void report(Handler handler, final URLRequestDelegate delegate, final StringBuilder data,
			final String file, final String error) {
		if (delegate == null) {
			return;
		}
		Runnable r = new Runnable() {
			@Override
			public void run() {
				try {
					if (error != null) {
						delegate.failedWithError(URLRequest.this, error);
					} else if (file != null) {
						delegate.finishWithFile(file);
					} else {
						delegate.finishWithData(URLRequest.this, data);
					}
				} catch (Exception e) {
					LogMgr.error(TAG, "URLRequest delegate failed", e);
				}
			}
		};
		if (handler != null) {
			handler.post(r);
		} else {
			r.run();
		}
	}
}
