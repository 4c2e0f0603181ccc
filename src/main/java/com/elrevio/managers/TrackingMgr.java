/*
 * One lazily made instance holds a list of reporting managers. addReportingMgr and
 * clearReportingMgrs change that list, and each log method walks it, passing its arguments on
 * unchanged. No log method returns anything. If one manager throws, the exception leaves the loop,
 * and the managers after it miss that call.
 */
package com.elrevio.managers;

import android.app.Activity;

import com.elrevio.models.other.ESView;
import com.elrevio.reporting.ReportingMgr;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

/**
 * Hands every reporting call on to each reporting manager that app.xml's reporting sections set
 * up, in the order they were added.
 */
public class TrackingMgr {

	/**
	 * Created by the first getInstance call; the synchronized method keeps two threads from each
	 * making an instance.
	 */
	private static TrackingMgr sInstance;

	/**
	 * Copy-on-write, so each loop walks the list as it was when the loop began. Adding or clearing
	 * from another thread, or from inside a manager's callback, neither throws nor changes a loop
	 * already running.
	 */
	private final List<ReportingMgr> mReportingMgrs = new CopyOnWriteArrayList<ReportingMgr>();

	public static synchronized TrackingMgr getInstance() {
		if (sInstance == null) {
			sInstance = new TrackingMgr();
		}
		return sInstance;
	}

	private TrackingMgr() {
	}

	public void addReportingMgr(ReportingMgr reportingMgr) {
		// A null manager is skipped, so the log loops never meet null. Duplicates are not checked:
		// the same manager added twice gets every call twice.
		if (reportingMgr != null) {
			mReportingMgrs.add(reportingMgr);
		}
	}

	/**
	 * Drops every manager, e.g. before the app is parsed again.
	 */
	public void clearReportingMgrs() {
		// Later log calls reach no one until managers are added again; a loop already running
		// still finishes over its old snapshot.
		mReportingMgrs.clear();
	}

	/**
	 * The first manager of that type, or null.
	 */
	public ReportingMgr getReportingMgrByType(String type) {
		for (ReportingMgr mgr : mReportingMgrs) {
			// A manager whose type is null never matches, and a null argument matches nothing,
			// because equals(null) is false.
			if (mgr.getType() != null && mgr.getType().equals(type)) {
				return mgr;
			}
		}
		return null;
	}

	public void logTerminate() {
		// Called in list order, so the manager added first is told first.
		for (ReportingMgr mgr : mReportingMgrs) {
			mgr.logTerminate();
		}
	}

	public void logActivity(String uri, String action) {
		for (ReportingMgr mgr : mReportingMgrs) {
			mgr.logActivity(uri, action);
		}
	}

	public void logView(ESView view) {
		for (ReportingMgr mgr : mReportingMgrs) {
			mgr.logView(view);
		}
	}

	public void logBack(ESView view) {
		for (ReportingMgr mgr : mReportingMgrs) {
			mgr.logBack(view);
		}
	}

	public void logLayer(ESView view) {
		for (ReportingMgr mgr : mReportingMgrs) {
			mgr.logLayer(view);
		}
	}

	public void logShare(String blockType, String blockName, ReportingMgr.ReportingLogResult result) {
		for (ReportingMgr mgr : mReportingMgrs) {
			mgr.logShare(blockType, blockName, result);
		}
	}

	public void logVideoStart(String contextName, String objectID) {
		for (ReportingMgr mgr : mReportingMgrs) {
			mgr.logVideoStart(contextName, objectID);
		}
	}

	/**
	 * The playback position is handed on as given; each manager decides its unit and meaning.
	 */
	public void logVideoCancelled(String contextName, String objectID, int playbackPosition) {
		for (ReportingMgr mgr : mReportingMgrs) {
			mgr.logVideoCancelled(contextName, objectID, playbackPosition);
		}
	}

	public void logVideoEnd(String contextName, String objectID, int playbackPosition) {
		for (ReportingMgr mgr : mReportingMgrs) {
			mgr.logVideoEnd(contextName, objectID, playbackPosition);
		}
	}

	public void logVideoError(String contextName, String objectID, int playbackPosition) {
		for (ReportingMgr mgr : mReportingMgrs) {
			mgr.logVideoError(contextName, objectID, playbackPosition);
		}
	}

	public void logUserObjectType(String objectType, String objectID) {
		for (ReportingMgr mgr : mReportingMgrs) {
			mgr.logUserObjectType(objectType, objectID);
		}
	}

	public void logAdRequestError(String adAppid, String adPartnerName, JSONObject adTargetingObject) {
		for (ReportingMgr mgr : mReportingMgrs) {
			mgr.logAdRequestError(adAppid, adPartnerName, adTargetingObject);
		}
	}

	public void logAdRequestNoAd(String adAppid, String adPartnerName, JSONObject adTargetingObject) {
		for (ReportingMgr mgr : mReportingMgrs) {
			mgr.logAdRequestNoAd(adAppid, adPartnerName, adTargetingObject);
		}
	}

	public void logAdRequestServed(String adAppid, String adPartnerName, JSONObject adTargetingObject) {
		for (ReportingMgr mgr : mReportingMgrs) {
			mgr.logAdRequestServed(adAppid, adPartnerName, adTargetingObject);
		}
	}

	/**
	 * countryCode and dax go to every manager unchanged, and null is passed through as well.
	 */
	public void logSessionStart(String countryCode, String dax) {
		for (ReportingMgr mgr : mReportingMgrs) {
			mgr.logSessionStart(countryCode, dax);
		}
	}

	public void logSessionEnd() {
		for (ReportingMgr mgr : mReportingMgrs) {
			mgr.logSessionEnd();
		}
	}

	public void logActivityStart(Activity activity) {
		for (ReportingMgr mgr : mReportingMgrs) {
			mgr.logActivityStart(activity);
		}
	}

	public void logActivityStop(Activity activity) {
		for (ReportingMgr mgr : mReportingMgrs) {
			mgr.logActivityStop(activity);
		}
	}

	public void logActivityOnPause(Activity activity) {
		for (ReportingMgr mgr : mReportingMgrs) {
			mgr.logActivityOnPause(activity);
		}
	}

	public void logActivityOnResume(Activity activity) {
		for (ReportingMgr mgr : mReportingMgrs) {
			mgr.logActivityOnResume(activity);
		}
	}
}
