/*
 * Reports app analytics to Google Analytics through one static Tracker that every instance of this
 * manager shares. Lifecycle, share, tab, navigation and video calls become event hits made of
 * category, action, label and value, while view and layer calls become screen-view hits. The
 * screen name is a setting on the shared tracker: the activity start and stop methods clear it
 * after sending, but logView and logCustomEvent leave it set, so later hits carry that name. The
 * constructor must have run once before any log method, because every one of them uses mTracker.
 */
package com.elrevio.reporting;

import android.app.Activity;
import android.widget.Toast;

import com.elrevio.AppResource;
import com.elrevio.AppViewControllerActivity;
import com.elrevio.managers.LogMgr;
import com.elrevio.models.blocks.Block;
import com.elrevio.models.other.ESView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class GoogleAnalyticsReportingMgr extends ReportingMgr {

	/**
	 * Static, so it is created only by the first constructor call and reused by all later
	 * instances.
	 */
	private static Tracker mTracker;

	public GoogleAnalyticsReportingMgr(final HashMap<String, String> attributesMap) {
		
		final AppResource app = AppResource.getInstance();

		// Note that there is only one global tracker that is instantiated in the life cycle 
		if (mTracker == null) {
	        GoogleAnalytics analytics = GoogleAnalytics.getInstance(app.getApplicationContext());
	        
	        // The tracker configuration is an XML resource named global_tracker, looked up by name
	        // in the app's package at runtime.
	        int globalTracker = app.getResources().getIdentifier("global_tracker", "xml", app.getPackageName());
	        mTracker = analytics.newTracker(globalTracker);
	        
	        // Ad hoc builds send queued hits every 10 seconds, so events show up sooner while
	        // testing.
	        if (app.isAdHocBuild()) {
	        	final int DISPATCH_DELAY_SEC = 10;
	        	GoogleAnalytics.getInstance(app.getApplicationContext()).setLocalDispatchPeriod(DISPATCH_DELAY_SEC);
	        }
		}
	}

	@Override
	public String getType() {	
		// Matches the "google" type that getReportingMgr checks before it creates this class.
		return GOOGLE;
	}

	@Override
	public void logActivityStart(final Activity context) {
		
		String activityName = "";
		long value = 0L;
		
		// The name and value come from the app's current activity. For any other activity type the
		// hit is sent with an empty name and value 0.
		final Activity currentActivity = AppResource.getInstance().getCurrentActivity();
	
		if (currentActivity instanceof AppViewControllerActivity) {
			AppViewControllerActivity viewActivity = (AppViewControllerActivity) currentActivity;
			activityName = viewActivity.getReportingName();
			// The view ID string is parsed as an int, so "12" gives value 12. A non-numeric ID
			// throws NumberFormatException and no hit is sent.
			value = Integer.parseInt(viewActivity.getCurrentESView().getViewID());
		}
		
		mTracker.setScreenName(activityName);
		mTracker.send(new HitBuilders.EventBuilder()
	    		.setAction("activity start")
	    		.setCategory("lifecycle")
	    		.setLabel("activity name")
	    		.setValue(value)
	    		.build());
		// The screen name is cleared so that later hits don't inherit this activity's name.
		mTracker.setScreenName("");
	}

	@Override
	public void logActivityStop(final Activity context) {
		
		String activityName = "";
		long value = 0L;

		final Activity currentActivity = AppResource.getInstance().getCurrentActivity();
	
		if (currentActivity instanceof AppViewControllerActivity) {
			AppViewControllerActivity viewActivity = (AppViewControllerActivity) currentActivity;
			activityName = viewActivity.getReportingName();
			value = Integer.parseInt(viewActivity.getCurrentESView().getViewID());
		}
		
		mTracker.setScreenName(activityName);
		mTracker.send(new HitBuilders.EventBuilder()
	    		.setAction("activity stop")
	    		.setCategory("lifecycle")
	    		.setLabel("activity name")
	    		.setValue(value)
	    		.build());
		mTracker.setScreenName("");
	}
	
	/**
	 * All four strings must be non-null. The value is a primitive, so it is always present. If any
	 * string is null, nothing is sent and an error is logged instead.
	 */
	public void logCustomEvent(final String inScreenName, final String inAction, final String inCategory, final String inLabel, final long inValue) {
		if (inScreenName != null && inAction != null && inCategory != null && inLabel != null) {			
			mTracker.setScreenName(inScreenName);
		    mTracker.send(new HitBuilders.EventBuilder()
		    		.setAction(inAction)
		    		.setCategory(inCategory)
		    		.setLabel(inLabel)
		    		.setValue(inValue)
		    		.build());
		} else {
			if (AppResource.getInstance().isAdHocBuild()) {
				// The toast is posted to the UI thread because the caller may be on a background
				// thread.
				AppResource.getInstance().getCurrentActivity().runOnUiThread(new Runnable() {
				    @Override
				    public void run() {
				        Toast.makeText(AppResource.getInstance().getCurrentActivity(), "All values passed to Analytics must be set (Screen Name, Action, Category, Label, Value)", Toast.LENGTH_LONG).show();
				    }
				});
			}
			LogMgr.error("ANALYTICS ERROR", "[All values passed to Analytics must be set (Screen Name, Action, Category, Label, Value)]");
		}
	}

	@Override
	public void logActivity(final String id, final String name) {

	    // No screen name is set here, so the hit carries whatever name the tracker currently
	    // holds.
	    mTracker.send(new HitBuilders.EventBuilder()
	    		.setCategory("logActivity")
	    		.setAction(id)
	    		.setLabel(name)
	    		.setValue(0L)
	    		.build());
	}

	@Override
	public void logView(final ESView view) {

		String viewName = view.getReportingName();

		mTracker.setScreenName(viewName);
		// The screen name stays set after this hit, so later events are tagged with this view.
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void logLayer(final ESView view) {
		// Layers are reported exactly like views.
		this.logView(view);
	}

	@Override
	public void logShare(final String type, final String reportingName, ReportingLogResult result) {
		
			// Cancel sends nothing. Requested is sent as Unknown (value -2), Success as 1 and
			// Failure as 0.
			if (result == ReportingLogResult.Cancel) {
				// We only want to log when a share attempt was made.
			} else {
				// 'Requested' is reported as Unknown.
				result = (result == ReportingLogResult.Requested)? ReportingLogResult.Unknown: result;
				
				mTracker.send(new HitBuilders.EventBuilder()
			    		.setCategory("logShare")
			    		.setAction(type)
			    		.setLabel(reportingName)
			    		.setValue(result.getReportingInt())
			    		.build());
			}
	}

	@Override
	public void logTab(final Block block, final String blockType, final int tabIndex) {

		String blockName = block.getName();

		// The zero-based tab index is sent one-based, so the first tab (index 0) is sent as 1.
		mTracker.send(new HitBuilders.EventBuilder()
	    		.setCategory("logTab")
	    		.setAction("tab")
	    		.setLabel(blockName)
	    		.setValue(tabIndex + 1)
	    		.build());
	}

	@Override
	public void logNavigation(final String blockType, final int pageIndex) {
		
		// The page index is also made one-based: page 0 is sent as 1.
		mTracker.send(new HitBuilders.EventBuilder()
	    		.setCategory("logNavigation")
	    		.setAction("Navigation")
	    		.setLabel(blockType)
	    		.setValue(pageIndex + 1)
	    		.build());
	}

	@Override
	public void logVideoEnd(final String contextName, final String objectID, final int secondsViewed) {
		
		// A video end produces two hits: first the shared "video" hit, then "videoEnd" with the
		// seconds viewed as its value.
		logVideo(contextName, objectID, VIDEO_SUCCESS);
		
		mTracker.send(new HitBuilders.EventBuilder()
	    		.setCategory("logVideo")
	    		.setAction("videoEnd")
	    		.setLabel(contextName)
	    		.setValue(secondsViewed)
	    		.build());
	}

	@Override
	public void logVideoCancelled(final String contextName, final String objectID, final int secondsViewed) {
		
		logVideo(contextName, objectID, VIDEO_CANCEL);
		
		mTracker.send(new HitBuilders.EventBuilder()
	    		.setCategory("logVideo")
	    		.setAction("videoCancelled")
	    		.setLabel(contextName)
	    		.setValue(secondsViewed)
	    		.build());
	}

	@Override
	public void logVideoError(final String contextName, final String objectID, final int secondsViewed) {

		logVideo(contextName, objectID, VIDEO_FAILURE);
		
		mTracker.send(new HitBuilders.EventBuilder()
	    		.setCategory("logVideo")
	    		.setAction("videoError")
	    		.setLabel(contextName)
	    		.setValue(secondsViewed)
	    		.build());
	}

	/**
	 * finishReason is parsed with Integer.parseInt, so the send only succeeds for a decimal
	 * string. objectID is not included in this hit.
	 */
	private void logVideo(final String contextName, final String objectID, final String finishReason) {
		
		mTracker.send(new HitBuilders.EventBuilder()
	    		.setCategory("logVideo")
	    		.setAction("video")
	    		.setLabel(contextName)
	    		.setValue(Integer.parseInt(finishReason))
	    		.build());
	}

	@Override
	public void logVideoStart(final String contextName, final String objectID) {
		
		logVideo(contextName, objectID, VIDEO_START);
		
		// objectID is parsed as an int and sent as the value. A non-numeric ID throws before this
		// second hit is sent.
		mTracker.send(new HitBuilders.EventBuilder()
	    		.setCategory("logVideo")
	    		.setAction("videoStarted")
	    		.setLabel(contextName)
	    		.setValue(Integer.parseInt(objectID))
	    		.build());
	}
}
