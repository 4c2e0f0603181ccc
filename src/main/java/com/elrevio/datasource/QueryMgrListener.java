package com.elrevio.datasource;

/**
 * Told (on the main thread) when a query manager's results arrive or change. Block controllers
 * that show a data source implement it and register with {@link QueryMgr#addListener}.
 */
public interface QueryMgrListener {
	default void didFinishQueryWithResults(QueryMgr queryMgr, QueryResults queryResults) {
	}

	default void didFailQueryWithError(QueryMgr queryMgr, String error) {
	}

	default void didFinishAppendWithResults(QueryMgr queryMgr, QueryResults queryResults) {
	}

	default void didFailAppendWithError(QueryMgr queryMgr, String error) {
	}
}
