/*
 * Provides a reporting manager of type "record" that turns each report it receives into a one-line
 * string, adds it to a static list and writes it to the log. Tests clear REPORTS and compare it
 * with expected strings, so the wording of each line is part of what they check.
 */
package com.elrevio;

import android.util.Log;

import com.elrevio.binder.annotations.ESModuleElementType;
import com.elrevio.binder.annotations.ESRegisterComponent;
import com.elrevio.reporting.ReportingMgr;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * For test apps: reporting type "record", found through the class index; keeps and logs the
 * reports that Google Analytics leaves out (sessions, user events, ad requests).
 */
@ESRegisterComponent(componentType = ESModuleElementType.REPORTING_MGR)
public class RecordingReportingMgr extends ReportingMgr {

	/**
	 * A CopyOnWriteArrayList lets reports be added from any thread while a test reads or clears
	 * the list.
	 */
	public static final List<String> REPORTS = new CopyOnWriteArrayList<>();

	/**
	 * The attribute map from app.xml is ignored.
	 */
	public RecordingReportingMgr(HashMap<String, String> attributesMap) {
	}

	@Override
	public String getType() {
		return "record";
	}

	private static void record(String report) {
		REPORTS.add(report);
		Log.i("Reporting", report);
	}

	@Override
	public void logUserObjectType(String objectType, String objectID) {
		record("userObjectType " + objectType + " " + objectID);
	}

	@Override
	public void logSessionStart(String countryCode, String dax) {
		record("sessionStart " + countryCode + " " + dax);
	}

	@Override
	public void logSessionEnd() {
		record("sessionEnd");
	}

	@Override
	public void logAdRequestNoAd(String adAppid, String adPartnerName, JSONObject adTargetingObject) {
		// The targeting object is appended through its toString; a null object appears as "null".
		record("adNoFill " + adAppid + " " + adPartnerName + " " + adTargetingObject);
	}

	@Override
	public void logAdRequestError(String adAppid, String adPartnerName, JSONObject adTargetingObject) {
		record("adError " + adAppid + " " + adPartnerName + " " + adTargetingObject);
	}
}
