package com.elrevio.util;

/**
 * Receives the outcome of a URLRequest.
 */
public interface URLRequestDelegate {

	/**
	 * The server answered (any status; see request.getHttpResponse()) and its body was read into
	 * data.
	 */
	void finishWithData(URLRequest request, StringBuilder data);

	/**
	 * The body was saved to the request's destination file, at filepath.
	 */
	void finishWithFile(String filepath);

	/**
	 * No answer could be had (bad URL, no connection, timeout ...).
	 */
	void failedWithError(URLRequest request, String error);
}
