/*
 * Logs one custom analytics event through the reporting manager registered under the google type.
 * The screen, action, category, label and value all come from configured keys.
 */
package com.elrevio.models.other.scripts;

import android.app.Activity;
import android.view.View;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.managers.TrackingMgr;
import com.elrevio.reporting.GoogleAnalyticsReportingMgr;
import com.elrevio.util.Util;

@ESRegisterComponent(componentType = ESModuleElementType.ACTION)
public class LogGoogleAnalyticsEventAction extends ESAction {

    private static final String GOOGLE = "event_google_analytics";

    @Override
    public String getType() {
        return GOOGLE;
    }

    @Override
    public boolean exec(Activity context, View v) {
        // The cast assumes the manager registered as google is a GoogleAnalyticsReportingMgr.
        GoogleAnalyticsReportingMgr reportingMgr = (GoogleAnalyticsReportingMgr)TrackingMgr.getInstance()
            .getReportingMgrByType("google");
        reportingMgr.logCustomEvent(getScreenName(), getLogAction(), getCategory(), getLabel(), getValue());
        return true;
    }

    private String getScreenName() {
        // Text fields default to blank instead of null.
        return Util.blankIfNull(expandKey("screen"));
    }

    private String getCategory() {
        return Util.blankIfNull(expandKey("category"));
    }

    private String getLogAction() {
        return Util.blankIfNull(expandKey("ga_action"));
    }

    private String getLabel() {
        return Util.blankIfNull(expandKey("label"));
    }

    private int getValue() {
        // The value key is converted to an int; per the helper's name, a value that is not a valid
        // number gives 0.
        return Util.zeroIfNotValid(expandKey("value"));
    }
}
