package com.elrevio.datasource.remote;

import android.net.Uri;
import android.text.TextUtils;

import com.elrevio.AppResource;
import com.elrevio.datasource.DataObject;
import com.elrevio.datasource.QueryMgr;
import com.elrevio.datasource.QueryResults;
import com.elrevio.managers.HttpManager;
import com.elrevio.managers.LogMgr;
import com.elrevio.models.parsers.XmlDocument;
import com.elrevio.util.Template;
import com.elrevio.util.URLRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.dom4j.Node;

/**
 * Fetches a remote table's feed and picks its rows by the table's path. Filters become query
 * parameters of the URL (column=criteria); for feeds read from files they are applied to the
 * rows. HTTP fetches run on a background thread and install their results on the main thread,
 * then tell the listeners; until then getCurrentQueryResults() gives the earlier results (null
 * before the first). The last fetched feed is cached and used when a fetch fails.
 */
public class RemoteQueryMgr extends QueryMgr {
	private static final String TAG = RemoteQueryMgr.class.getSimpleName();
	private static final int TIMEOUT_MS = 60000;

	private boolean mLoading;
	private String mNextUrl;
	private XmlDocument mDocument;
	private ArrayList<Node> mRowNodes = new ArrayList<Node>();
	private int mGeneration;

	private static class Parsed {
		String error;
		XmlDocument document;
		ArrayList<Node> nodes = new ArrayList<Node>();
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		String nextUrl;
	}

	public RemoteQueryMgr(RemotePrimaryTable table) {
		super(table);
	}

	private RemotePrimaryTable getRemoteTable() {
		return (RemotePrimaryTable) table;
	}

	private RemoteDataSource getRemoteDataSource() {
		return (RemoteDataSource) getDataSource();
	}

	static boolean isLocalUrl(String url) {
		return !url.contains("://") || url.startsWith("file://");
	}

	/** The table's (or data source's) URL, expanded, with the filters as query parameters. */
	public synchronized String getURL() {
		String url = getRemoteTable().getUrl();
		if (TextUtils.isEmpty(url))
			url = getRemoteDataSource().getUrl();
		if (TextUtils.isEmpty(url))
			return null;
		url = Template.expand(url);
		if (TextUtils.isEmpty(url) || isLocalUrl(url) || filters.isEmpty())
			return url;
		Uri.Builder builder = Uri.parse(url).buildUpon();
		for (QueryFilter filter : filters)
			builder.appendQueryParameter(filter.column, filter.criteria);
		return builder.build().toString();
	}

	@Override
	public synchronized QueryResults getCurrentQueryResults() {
		if ((currentResults == null || dirty) && !mLoading)
			load(false);
		return currentResults;
	}

	/** Fetches again now (immediately) or at the next use of the results. */
	public synchronized void refresh(boolean immediately) {
		dirty = true;
		if (immediately && !mLoading)
			load(false);
	}

	@Override
	public void refresh() {
		refresh(true);
	}

	@Override
	public synchronized boolean hasMoreResults() {
		return !TextUtils.isEmpty(mNextUrl);
	}

	@Override
	public synchronized void fetchMoreResults() {
		if (hasMoreResults() && !mLoading)
			load(true);
	}

	public synchronized Node getNodeAtIndex(int index) {
		return (index >= 0 && index < mRowNodes.size()) ? mRowNodes.get(index) : null;
	}

	public synchronized XmlDocument getDocument() {
		return mDocument;
	}

	/** Grows each time a fetch installs new rows. */
	public synchronized int getGeneration() {
		return mGeneration;
	}

	private synchronized void load(final boolean append) {
		final String url = append ? mNextUrl : getURL();
		if (TextUtils.isEmpty(url)) {
			LogMgr.warn(TAG, "No URL for remote table " + getKey());
			installResults(new ArrayList<DataObject>());
			return;
		}
		mLoading = true;
		if (isLocalUrl(url)) {
			finish(fetchAndParse(url, append), append);
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				final Parsed parsed = fetchAndParse(url, append);
				runOnMainThread(new Runnable() {
					public void run() {
						finish(parsed, append);
					}
				});
			}
		}, "RemoteQueryMgr " + getKey()).start();
	}

	private File getCacheFile() {
		return new File(AppResource.getInstance().getCacheDir(), "ds_" + getKey().replaceAll("[^A-Za-z0-9_.-]", "_"));
	}

	private static String readStream(InputStream is) throws IOException {
		return new String(URLRequest.readAll(is), "UTF-8");
	}

	/** A local URL is a file path (absolute, or in the documents folder, else in the assets). */
	private static String readUrl(String url) throws Exception {
		if (isLocalUrl(url)) {
			String path = url.startsWith("file://") ? url.substring("file://".length()) : url;
			if (path.startsWith("/android_asset/"))
				return readStream(AppResource.getInstance().getAssets().open(path.substring("/android_asset/".length())));
			File file = new File(path);
			if (!file.isAbsolute() || !file.isFile())
				file = new File(AppResource.getDocumentsPathForFile(path));
			if (file.isFile())
				return readStream(new FileInputStream(file));
			return readStream(AppResource.getInstance().getAssets().open(path.startsWith("/") ? path.substring(1) : path));
		}
		HttpResponse response = HttpManager.executeGet(url, TIMEOUT_MS);
		int status = response.getStatusLine().getStatusCode();
		if (status < 200 || status >= 300) {
			EntityUtils.consumeQuietly(response.getEntity());
			throw new IOException("HTTP " + status);
		}
		return EntityUtils.toString(response.getEntity(), "UTF-8");
	}

	private boolean isJson(String data) {
		String format = getRemoteDataSource().getFormat();
		if (!TextUtils.isEmpty(format))
			return format.equalsIgnoreCase("json");
		String trimmed = data.trim();
		return trimmed.startsWith("{") || trimmed.startsWith("[");
	}

	private Parsed fetchAndParse(String url, boolean append) {
		Parsed parsed = new Parsed();
		String data = null;
		boolean local = isLocalUrl(url);
		try {
			data = readUrl(url);
			if (!append && !local) {
				OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(getCacheFile()), "UTF-8");
				writer.write(data);
				writer.close();
			}
		} catch (Exception e) {
			LogMgr.error(TAG, "Fetching " + getKey() + " failed", e);
			parsed.error = e.getMessage() != null ? e.getMessage() : e.toString();
			if (!append && !local && getCacheFile().isFile()) {
				try {
					data = readStream(new FileInputStream(getCacheFile()));
				} catch (IOException e1) {
					LogMgr.error(TAG, e1);
				}
			}
		}
		if (data == null)
			return parsed;
		parsed.error = null;
		parsed.document = new XmlDocument(data, isJson(data));
		List nodes = parsed.document.getNodesForXPath(getRemoteTable().getRowPath());
		if (nodes != null) {
			for (Object o : nodes) {
				if (o instanceof Node) {
					parsed.nodes.add((Node) o);
					parsed.rows.add(RemotePrimaryTable.readRow((Node) o, table.getFields()));
				}
			}
		}
		String nextPagePath = getRemoteTable().getNextPagePath();
		if (!TextUtils.isEmpty(nextPagePath))
			parsed.nextUrl = parsed.document.getStringForXPath(nextPagePath);
		return parsed;
	}

	private synchronized void finish(Parsed parsed, boolean append) {
		mLoading = false;
		if (parsed.document == null) {
			if (append) {
				notifyAppendFailed(parsed.error);
			} else {
				mNextUrl = null;
				if (currentResults == null)
					installResults(new ArrayList<DataObject>());
				dirty = false;
				notifyQueryFailed(parsed.error);
			}
			return;
		}
		// rows of feeds read from files are filtered here; URLs carry their filters
		boolean filterRows = !filters.isEmpty() && isLocalUrl(Template.expand(TextUtils.isEmpty(getRemoteTable().getUrl())
				? getRemoteDataSource().getUrl() : getRemoteTable().getUrl()));
		ArrayList<DataObject> rows = new ArrayList<DataObject>();
		ArrayList<Node> nodes = new ArrayList<Node>();
		for (int i = 0; i < parsed.rows.size(); i++) {
			if (!filterRows || matchesFilters(parsed.rows.get(i), filters)) {
				rows.add(new DataObject(parsed.rows.get(i)));
				nodes.add(parsed.nodes.get(i));
			}
		}
		mNextUrl = parsed.nextUrl;
		mGeneration++;
		if (append && currentResults != null) {
			currentResults.appendRows(rows);
			mRowNodes.addAll(nodes);
			notifyAppendFinished(currentResults);
		} else {
			mDocument = parsed.document;
			mRowNodes = nodes;
			installResults(rows);
			if (append)
				notifyAppendFinished(currentResults);
			else
				notifyQueryFinished(currentResults);
		}
	}
}
