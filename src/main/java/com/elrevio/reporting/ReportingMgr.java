package com.elrevio.reporting;

import android.app.Activity;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.managers.LogMgr;
import com.elrevio.models.blocks.Block;
import com.elrevio.models.other.ESView;
import com.elrevio.util.ReflectionUtil;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Base for all reporters. Every hook is a no-op, so a subclass overrides only the events it
 * reports. Instances come from getReportingMgr.
 */
public abstract class ReportingMgr {

	private final static String TAG = ReportingMgr.class.getSimpleName();
	
	/**
	 * These type strings are matched against the "type" attribute in getReportingMgr. Only the
	 * omniture match ignores case.
	 */
	public final static String FLURRY = "flurry";
	public final static String OMNITURE = "omniture";
	public final static String OMNITURE_3X = "omniture3x";
	public final static String HEARTBEAT_N = "heartbeat_nielsen";
	public final static String ELREVIO = "elrevio";
	public final static String GOOGLE = "google";

	/**
	 * reportingInt is the numeric value sent to back ends, e.g. as the Google share event value.
	 * Cancel is -1 and Unknown is -2, so the values are not all non-negative.
	 */
	public enum ReportingLogResult {
	        Success("success", 1),
	        Failure("failure", 0),
			Cancel("cancel", -1),
			Unknown("unknown", -2),
			Requested("requested", 2);

	        private final String reportingString;
	        private final int reportingInt;
	        ReportingLogResult(final String reportingString, final int reportingInt) {
	            this.reportingString = reportingString;
				this.reportingInt = reportingInt;
	        }

	        String getReportingString() { return reportingString; }
	        int getReportingInt() { return reportingInt; }
	}
	
	/**
	 * Finish reasons passed to video reporting.
	 */
	public static final String VIDEO_SUCCESS = "success";
	public static final String VIDEO_CANCEL = "cancel";
	public static final String VIDEO_FAILURE = "failure";
	
	protected static final String VIDEO_START = "videoStart";
	protected static final String VIDEO_END = "videoEnd";
	
	protected static final String SHARE = "share";

	public abstract String getType();

	public void addReportingData(@SuppressWarnings("unused") final HashMap<String, String> attributesMap) {
		return;
	}

	public void logEvent(@SuppressWarnings("unused") final String eventName, @SuppressWarnings("unused") final String key, @SuppressWarnings("unused") final String value) {
		return;
	}

	/**
	 * Called when the application is launched, or when the user switches to the application from another. 
	 */
	public void logLaunch() {
		return;
	}

	/**
	 * Called when the application has been backgrounded but then reopened (not launched).
	 */
	public void logResume() {
		return;
	}

	/**
	 * Called when the application is terminated. 
	 */
	public void logTerminate() {
		return;
	}

	/**
	 * Called when the application is running low on memory. 
	 */
	public void logMemoryWarning() {
		return;
	}

	/**
	 * Called when an activity is launched
	 */
	public void logActivity(@SuppressWarnings("unused") final String uri, @SuppressWarnings("unused") final String action) {
		return;
	}
	
	/**
	 * Called when a view is first loaded
	 */
	public void logView(@SuppressWarnings("unused") final ESView view) {
		return;
	}

	/**
	 * Called when a view is backed out of (only when a view is previous before that back out)
	 */
	public void logBack(@SuppressWarnings("unused") final ESView view) {
		return;
	}

	/**
	 * Called when a view layer is loaded on top of another.
	 */
	public void logLayer(@SuppressWarnings("unused") final ESView view) {
		return;
	}
	
	public void logShare(@SuppressWarnings("unused") final String blockType, @SuppressWarnings("unused") final String blockName, @SuppressWarnings("unused") ReportingLogResult result) {
		return;
	}

	/**
	 * Called when an item within a tab controller is selected
	 */
	public void logTab(@SuppressWarnings("unused") final Block block, @SuppressWarnings("unused") final String blockName, @SuppressWarnings("unused") final int tabIndex) {
		return;
	}

	/**
	 * Called on page navigation
	 */
	public void logNavigation(@SuppressWarnings("unused") final String blockType, @SuppressWarnings("unused") final int pageIndex) {
		return;
	}

	/**
	 * Called when a video starts
	 */
	public void logVideoStart(@SuppressWarnings("unused") final String contextName, @SuppressWarnings("unused") final String objectID) {
		return;
	}

	/**
	 * Called when a video is cancelled
	 */
	public void logVideoCancelled(@SuppressWarnings("unused") final String contextName, @SuppressWarnings("unused") final String objectID, @SuppressWarnings("unused") final int playbackPosition) {
		return;
	}

	/**
	 * Called when a video ends
	 */
	public void logVideoEnd(@SuppressWarnings("unused") final String contextName, @SuppressWarnings("unused") final String objectID, @SuppressWarnings("unused") final int playbackPosition) {
		return;
	}

	/**
	 * Called when a video encounters an error
	 */
	public void logVideoError(@SuppressWarnings("unused") final String contextName, @SuppressWarnings("unused") final String objectID, @SuppressWarnings("unused") final int playbackPosition) {
		return;
	}

	/**
	 * Called when an audio clip is started 
	 */
	public void logAudioStart(@SuppressWarnings("unused") final String contextName, @SuppressWarnings("unused") final String objectID) {
		return;
	}

	/**
	 * Called when an audio clip is cancelled/paused
	 */
	public void logAudioCancelled(@SuppressWarnings("unused") final String contextName, @SuppressWarnings("unused") final String objectID, @SuppressWarnings("unused") final int playbackPosition) {
		return;
	}

	/**
	 * Called when an audio clip has ended
	 */
	public void logAudioEnd(@SuppressWarnings("unused") final String contextName, @SuppressWarnings("unused") final String objectID, @SuppressWarnings("unused") final int playbackPosition) {
		return;
	}

	/**
	 * Called when an audio clip has encountered an error.
	 */
	public void logAudioError(@SuppressWarnings("unused") final String contextName, @SuppressWarnings("unused") final String objectID, @SuppressWarnings("unused") final int playbackPosition) {
		return;
	}

	/**
	 * Changes the object type in custom user data
	 */
	public void logUserObjectType(@SuppressWarnings("unused") final String objectType, @SuppressWarnings("unused") final String objectID) {
		return;
	}

	/**
	 * Called when an ad returns an error
	 */
	public void logAdRequestError(@SuppressWarnings("unused") final String adAppid, @SuppressWarnings("unused") final String adPartnerName, @SuppressWarnings("unused") final JSONObject adTargetingObject) {
		return;
	}

	/**
	 * Called when an ad returns no ad to display
	 */
	public void logAdRequestNoAd(@SuppressWarnings("unused") final String adAppid, @SuppressWarnings("unused") final String adPartnerName, @SuppressWarnings("unused") final JSONObject adTargetingObject) {
		return;
	}

	/**
	 * Called when an ad returns an ad to display
	 */
	public void logAdRequestServed(@SuppressWarnings("unused") final String adAppid, @SuppressWarnings("unused") final String adPartnerName, @SuppressWarnings("unused") final JSONObject adTargetingObject) {
		return;
	}

	/**
	 * Called when an ad is tapped
	 */
	public void logAdTapped(@SuppressWarnings("unused") final String adAppid, @SuppressWarnings("unused") final String adPartnerName, @SuppressWarnings("unused") final JSONObject adTargetingObject) {
		return;
	}

	/**
	 * Called when a session is detected to have started (user has opened the app after the app has been background)
	 */
	public void logSessionStart(@SuppressWarnings("unused") final String countryCode, @SuppressWarnings("unused") final String dax) {
		return;
	}

	/**
	 * Called when a session is detected to have ended
	 */
	public void logSessionEnd() {
		return;
	}

	/**
	 * Called when an activity goes to the onStart state.
	 */
	public void logActivityStart(@SuppressWarnings("unused") final Activity activity) {
		return;
	}

	/**
	 * Called when an activity goes to the onStop state
	 */
	public void logActivityStop(@SuppressWarnings("unused") final Activity activity) {
		return;
	}

	/**
	 * Called when an activity goes to the onPaused state
	 */
	public void logActivityOnPause(@SuppressWarnings("unused") final Activity activity) {
		return;
	}

	/**
	 * Called when an activity goes to the onResume state
	 */
	public void logActivityOnResume(@SuppressWarnings("unused") final Activity activity) {
		return;
	}
	
	
	/**
	 * Picks a reporter by attributesMap "type", which must be present, or equals throws
	 * NullPointerException. Types not listed here go to the annotation scan. Returns null when no
	 * class can be built or none matches.
	 */
	public static ReportingMgr getReportingMgr(final HashMap<String, String> attributesMap) {

		ReportingMgr reportingMgr = null;
		final String reportingType = attributesMap.get("type");

		if (reportingType.equals(ELREVIO)) {
			reportingMgr = getReportingManagerReflectively("com.elrevio.reporting.ElrevioReportingMgr", attributesMap);
		} else if (reportingType.equals(FLURRY)) {
			reportingMgr = getReportingManagerReflectively("com.elrevio.reporting.FlurryReportingMgr", attributesMap);
		}
		else if (reportingType.equals(HEARTBEAT_N)) {
			reportingMgr = getReportingManagerReflectively("com.elrevio.reporting.HeartbeatReportingMgr", attributesMap);
		} else if (reportingType.equalsIgnoreCase(OMNITURE)) {	
			// Omniture needs a "version" attribute: "4" and "3" pick those classes, and any other
			// value picks the default one. If the attribute is missing, this throws
			// NullPointerException.
			if (attributesMap.get("version").equals("4")) {
				reportingMgr = getReportingManagerReflectively("com.es.thirdparty.omniture.v4.OmnitureReportingMgr", attributesMap);
			}
			else if (attributesMap.get("version").equals("3")) {
				reportingMgr = getReportingManagerReflectively("com.elrevio.reporting.Omniture_3X_ReportingMgr", attributesMap);	
			}
			else {
				reportingMgr = getReportingManagerReflectively("com.elrevio.reporting.OmnitureReportingMgr", attributesMap);
			}	
		} else if (reportingType.equals(GOOGLE)) {
			reportingMgr = getReportingManagerReflectively("com.elrevio.reporting.GoogleAnalyticsReportingMgr", attributesMap);
		} else {
			reportingMgr = getReflectedReportingMgr(reportingType, attributesMap);
		}

		return reportingMgr;
	}
	
	/**
	 * Builds every annotated reporter in turn until one reports the requested type. The ones that
	 * don't match are still constructed and then thrown away, so their constructor side effects
	 * run anyway. For example, the Google constructor creates the static tracker. A class that
	 * fails is logged and skipped. Returns null when none matches.
	 */
	private static ReportingMgr getReflectedReportingMgr(final String type, final HashMap<String, String> attributesMap) {
		
		// Instantiate each annotated reporting manager and return the first whose type matches
		Iterable<Class<?>> annotatedClasses = ReflectionUtil.getESModuleComponentOfElementType(ESModuleElementType.REPORTING_MGR);
		for (Class<?> annotatedClass : annotatedClasses) {
			try {
				// Requires a public constructor whose single parameter is declared exactly as
				// HashMap.
				Constructor<?> constructor = annotatedClass.getConstructor(HashMap.class);
				ReportingMgr mgr = (ReportingMgr)constructor.newInstance(attributesMap);
				
				if (mgr.getType().equals(type)) {
					LogMgr.verbose(TAG, "Registering action type: " + mgr.getType() + " with class: " + annotatedClass.getSimpleName());
					
					return mgr;
				}
			} catch (Exception e) {

				LogMgr.error(TAG, "Failed when loading action", e);
			} 

		}

		LogMgr.verbose(TAG, "Loaded all actions");
		return null;
	}

	/**
	 * Any failure, such as the class being absent from the build, having no public HashMap
	 * constructor, or its constructor throwing, is logged and gives null. Callers must handle a
	 * null reporter.
	 */
	private static ReportingMgr getReportingManagerReflectively(final String fullyQualifiedClassName, final HashMap<String, String> attributesMap) {
		ReportingMgr reportingMgr = null;

		try {
			// The class is loaded by name at run time, so it need not be compiled into this build.
			Class<?> clazz = Class.forName(fullyQualifiedClassName);
			Constructor<?> constructor = clazz.getConstructor(HashMap.class);
			reportingMgr = (ReportingMgr)constructor.newInstance(attributesMap);
		}
		catch (Exception e) {
			LogMgr.error(TAG, "Can't find the reporting manager for this type. Check your app configuration and make sure you're not missing a plugin.", e);
		}
		
		return reportingMgr;
	}

}
