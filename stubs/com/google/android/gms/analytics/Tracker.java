package com.google.android.gms.analytics;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker: keeps every hit it is sent, in order, and logs each with
 * its values through android.util.Log. A screen name set with setScreenName() is added to each hit
 * sent while it is set (key HitBuilders.KEY_SCREEN_NAME); an empty or null name adds none.
 */
public class Tracker
{
    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();
    private String mScreenName;

    Tracker()
    {
    }

    public void setScreenName(String screenName)
    {
        mScreenName = screenName;
    }

    /** Keeps a copy of the hit (plus the current screen name, if any) and logs it. */
    public void send(Map<String, String> hit)
    {
        Map<String, String> kept = new HashMap<String, String>();
        if (!TextUtils.isEmpty(mScreenName))
        {
            kept.put(HitBuilders.KEY_SCREEN_NAME, mScreenName);
        }
        if (hit != null)
        {
            kept.putAll(hit);
        }
        kept = Collections.unmodifiableMap(kept);
        synchronized (mHits)
        {
            mHits.add(kept);
        }
        Log.i(GoogleAnalytics.TAG, "hit " + kept);
    }

    /** The hits sent so far, oldest first. */
    public List<Map<String, String>> getHits()
    {
        synchronized (mHits)
        {
            return Collections.unmodifiableList(new ArrayList<Map<String, String>>(mHits));
        }
    }

    public void clearHits()
    {
        synchronized (mHits)
        {
            mHits.clear();
        }
    }
}
